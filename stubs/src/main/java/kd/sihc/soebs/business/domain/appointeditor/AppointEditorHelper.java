// Stand-in for the product-layer class kd.sihc.soebs.business.domain.appointeditor.AppointEditorHelper: writes the appointment forms of persons as a .lrmx (XML) or .docx file and gives its url.
package kd.sihc.soebs.business.domain.appointeditor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common.Person;

public class AppointEditorHelper {
    public static String appointEditorUrl(List<Person> persons) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Persons>\n");
        for (Person p : persons) {
            xml.append("<Person><XingMing>").append(esc(p.getXingMing())).append("</XingMing><XianRenZhiWu>")
                .append(esc(p.getXianRenZhiWu())).append("</XianRenZhiWu><NiRenZhiWu>").append(esc(p.getNiRenZhiWu()))
                .append("</NiRenZhiWu><NiMianZhiWu>").append(esc(p.getNiMianZhiWu())).append("</NiMianZhiWu><JianLi>")
                .append(esc(p.getJianLi())).append("</JianLi></Person>\n");
        }
        return write(".lrmx", xml.append("</Persons>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String appointEditorWordUrl(List<Person> persons) {
        StringBuilder body = new StringBuilder();
        for (Person p : persons) {
            body.append("<w:p><w:r><w:t>").append(esc(p.getXingMing())).append(" ").append(esc(p.getNiRenZhiWu()))
                .append(" ").append(esc(p.getNiMianZhiWu())).append("</w:t></w:r></w:p>");
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "[Content_Types].xml", "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/"
                + "package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-"
                + "package.relationships+xml\"/><Override PartName=\"/word/document.xml\" ContentType=\"application/"
                + "vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>");
            entry(zip, "_rels/.rels", "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/"
                + "package/2006/relationships\"><Relationship Id=\"r1\" Type=\"http://schemas.openxmlformats.org/"
                + "officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/></Relationships>");
            entry(zip, "word/document.xml", "<?xml version=\"1.0\"?><w:document xmlns:w=\"http://schemas.openxmlformats"
                + ".org/wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>");
        } catch (IOException e) {
            return null;
        }
        return write(".docx", bytes.toByteArray());
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String write(String suffix, byte[] content) {
        try {
            Path f = Files.createTempFile("appointeditor", suffix);
            try (OutputStream out = Files.newOutputStream(f)) {
                out.write(content);
            }
            return f.toUri().toString();
        } catch (IOException e) {
            return null;
        }
    }
}
