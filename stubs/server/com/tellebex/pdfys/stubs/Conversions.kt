// Stand-in for the conversion server's work (the SdkApiConfig backend), used by StubServer in the
// tests and the start command. Images are converted with javax.imageio, PDFs with Apache PDFBox 3.
// CAD, office, e-book and video types are a CAD system's, office suite's, reader's or codec's work:
// they hand back the uploaded bytes under the target extension (no conversion).
package com.tellebex.pdfys.stubs

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.*
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.*
import org.apache.pdfbox.pdmodel.graphics.image.*
import org.apache.pdfbox.rendering.*
import org.apache.pdfbox.text.PDFTextStripper
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.*
import java.nio.*
import java.util.zip.*
import javax.imageio.*
import kotlin.math.roundToInt

internal object Conversions {
    private val REAL = mapOf(
        "img2jpg" to "jpg", "img2png" to "png", "img2bmp" to "bmp", "img2icon" to "ico", "imgcompress" to "jpg",
        "img2pdf" to "pdf", "pdfsplit" to "zip", "pdfrotate" to "pdf", "pdfcompress" to "pdf", "pdf2img" to "zip",
        "pdfextractimage" to "zip", "pdf2txt" to "txt", "pdf2html" to "html", "txt2pdf" to "pdf",
    )
    private val STAND_INS = mapOf(
        "pdf2word" to "doc", "pdf2excel" to "xls", "pdf2ppt" to "ppt", "pdf2cad" to "dwg", "word2pdf" to "pdf",
        "ppt2pdf" to "pdf", "excel2pdf" to "pdf", "wps2pdf" to "pdf", "xps2pdf" to "pdf", "cad2pdf" to "pdf",
        "cad2dwf" to "dwf", "cad2img" to "jpg", "cadversion" to "dwg", "word2img" to "jpg", "excel2img" to "jpg",
        "ppt2img" to "jpg", "wordcompress" to "docx", "pptcompress" to "pptx", "eb2txt" to "txt", "eb2word" to "doc",
        "eb2pdf" to "pdf", "videocompress" to "mp4",
    )
    /** Stand-ins whose target extension is chosen by the option data_format. */
    private val FORMAT_FROM_OPTION = setOf("pdf2cad", "cad2img", "cadversion")

    fun isStandIn(type: String) = type in STAND_INS

    /** The result's extension, or null for an unknown handle type. */
    fun extension(type: String, opt: Map<String, String>): String? {
        val format = opt["data_format"]?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
        return if (type in FORMAT_FROM_OPTION && format != null) format else REAL[type] ?: STAND_INS[type]
    }

    /** Does the work of [type] on [input]; throws on unreadable input (the job then fails). */
    fun convert(type: String, opt: Map<String, String>, input: ByteArray): ByteArray = when (type) {
        in STAND_INS -> input
        "img2jpg" -> jpeg(readImage(input), 90)
        "img2png" -> write(readImage(input), "png")
        "img2bmp" -> write(rgb(readImage(input)), "bmp")
        "img2icon" -> ico(readImage(input))
        "imgcompress" -> jpeg(readImage(input), quality(opt))
        "img2pdf" -> imageToPdf(readImage(input))
        "txt2pdf" -> textToPdf(String(input, Charsets.UTF_8))
        else -> Loader.loadPDF(input).use { pdfWork(type, opt, it) }
    }

    private fun pdfWork(type: String, opt: Map<String, String>, doc: PDDocument): ByteArray = when (type) {
        "pdfsplit" -> zip(split(doc, opt["page_value"].orEmpty()).map { (name, part) -> name to part.use { save(it) } })
        "pdfrotate" -> {
            val angle = opt["data_format"]?.toDoubleOrNull()?.toInt() ?: 90
            require(angle % 90 == 0) { "angle $angle is not a multiple of 90" }
            doc.pages.forEach { it.rotation = ((it.rotation + angle) % 360 + 360) % 360 }
            save(doc)
        }
        "pdfcompress" -> {
            val q = quality(opt) / 100f
            for (page in doc.pages) {
                val res = page.resources ?: continue
                for (name in res.xObjectNames.toList()) {
                    val x = res.getXObject(name)
                    if (x is PDImageXObject) res.put(name, JPEGFactory.createFromImage(doc, x.image, q))
                }
            }
            save(doc)
        }
        "pdf2img" -> {
            val renderer = PDFRenderer(doc)
            zip((0 until doc.numberOfPages).map { "page_${it + 1}.jpg" to jpeg(renderer.renderImageWithDPI(it, 150f, ImageType.RGB), 85) })
        }
        "pdfextractimage" -> {
            val images = doc.pages.flatMap { page ->
                val res = page.resources
                res?.xObjectNames?.mapNotNull { res.getXObject(it) as? PDImageXObject }.orEmpty()
            }
            zip(images.mapIndexed { i, img -> "image_${i + 1}.jpg" to jpeg(img.image, 90) })
        }
        "pdf2txt" -> PDFTextStripper().getText(doc).toByteArray()
        "pdf2html" -> html(PDFTextStripper().getText(doc)).toByteArray()
        else -> throw IllegalArgumentException("unknown handle type $type")
    }

    /** page_value "1" (or anything without a digit) = every page its own PDF; else ranges like "1-2,4", one PDF each. */
    private fun split(doc: PDDocument, pageValue: String): List<Pair<String, PDDocument>> {
        val n = doc.numberOfPages
        val ranges = if (pageValue.trim() == "1" || pageValue.none { it.isDigit() }) (1..n).map { it..it }
        else pageValue.split(',', '，', ';', '；').map { it.trim() }.filter { it.isNotEmpty() }.map { item ->
            val m = Regex("(\\d+)\\s*(?:[-~]\\s*(\\d+))?").matchEntire(item) ?: throw IllegalArgumentException("bad range $item")
            val (a, b) = m.groupValues[1].toInt() to m.groupValues[2].ifEmpty { m.groupValues[1] }.toInt()
            require(a in 1..b && b <= n) { "range $item is outside 1..$n" }
            a..b
        }
        require(ranges.isNotEmpty()) { "no pages" }
        return ranges.map { r ->
            val part = PDDocument()
            r.forEach { part.importPage(doc.getPage(it - 1)) }
            (if (r.first == r.last) "${r.first}.pdf" else "${r.first}-${r.last}.pdf") to part
        }
    }

    private fun imageToPdf(img: BufferedImage): ByteArray = PDDocument().use { doc ->
        val (w, h) = img.width.toFloat() to img.height.toFloat()
        val page = PDPage(PDRectangle(w, h)).also { doc.addPage(it) }
        val image = LosslessFactory.createFromImage(doc, img)
        PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, w, h) }
        save(doc)
    }

    /** UTF-8 text in lines on A4 pages, Helvetica 11pt; characters Helvetica cannot encode become '?'. */
    private fun textToPdf(text: String): ByteArray = PDDocument().use { doc ->
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val size = 11f; val leading = 15f; val margin = 50f; val box = PDRectangle.A4
        val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").split('\n', '\r')
            .flatMap { wrap(font, size, encodable(font, it.replace("\t", "    ")), box.width - 2 * margin) }
        val perPage = ((box.height - 2 * margin) / leading).toInt()
        for (chunk in lines.chunked(perPage)) {
            val page = PDPage(box).also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(font, size); cs.setLeading(leading)
                cs.newLineAtOffset(margin, box.height - margin - size)
                chunk.forEach { cs.showText(it); cs.newLine() }
                cs.endText()
            }
        }
        save(doc)
    }

    private fun encodable(font: PDFont, line: String) = buildString {
        line.codePoints().forEach { cp ->
            val s = String(Character.toChars(cp))
            append(if (runCatching { font.encode(s) }.isSuccess) s else "?")
        }
    }

    /** Breaks [line] into pieces no wider than [max], at the last space where there is one. */
    private fun wrap(font: PDFont, size: Float, line: String, max: Float): List<String> {
        val out = mutableListOf<String>()
        var rest = line
        while (true) {
            var (w, cut) = 0f to 0
            while (cut < rest.length) {
                w += font.getStringWidth(rest[cut].toString()) / 1000 * size
                if (w > max && cut > 0) break
                cut++
            }
            if (cut >= rest.length) return out.apply { add(rest) }
            val space = rest.lastIndexOf(' ', cut)
            if (space > 0) cut = space
            out += rest.substring(0, cut)
            rest = rest.substring(cut).trimStart()
            if (rest.isEmpty()) return out
        }
    }

    private fun html(text: String): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val body = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n") { "<p>${esc(it)}</p>" }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>PDF</title></head><body>\n$body\n</body></html>\n"
    }

    private fun quality(opt: Map<String, String>) = opt["data_quality"]?.toDoubleOrNull()?.toInt()?.coerceIn(1, 100) ?: 70

    private fun readImage(bytes: ByteArray): BufferedImage =
        ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IOException("not a readable image")

    /** The image on a white background without alpha (JPEG and BMP writers need that). */
    private fun rgb(img: BufferedImage): BufferedImage {
        if (img.type == BufferedImage.TYPE_INT_RGB) return img
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, img.width, img.height); drawImage(img, 0, 0, null); dispose() }
        return out
    }

    private fun write(img: BufferedImage, format: String): ByteArray {
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(img, format, out)) throw IOException("no $format writer for this image")
        return out.toByteArray()
    }

    private fun jpeg(img: BufferedImage, quality: Int): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality / 100f
            }
            writer.write(null, IIOImage(rgb(img), null, null), param)
        }
        writer.dispose()
        return out.toByteArray()
    }

    /** A real .ico: ICONDIR, one ICONDIRENTRY, and the image (at most 256x256) as PNG. */
    private fun ico(img: BufferedImage): ByteArray {
        val scale = minOf(1.0, 256.0 / maxOf(img.width, img.height))
        val (w, h) = maxOf(1, (img.width * scale).roundToInt()) to maxOf(1, (img.height * scale).roundToInt())
        val icon = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        icon.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(img, 0, 0, w, h, null); dispose()
        }
        val png = write(icon, "png")
        return ByteBuffer.allocate(22 + png.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0).putShort(1).putShort(1) // reserved, type 1 = icon, one image
            .put((w % 256).toByte()).put((h % 256).toByte()).put(0).put(0) // 256 is written as 0
            .putShort(1).putShort(32).putInt(png.size).putInt(22) // planes, bits per pixel, size, offset
            .put(png).array()
    }

    private fun save(doc: PDDocument) = ByteArrayOutputStream().also { doc.save(it) }.toByteArray()

    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
        return out.toByteArray()
    }
}
