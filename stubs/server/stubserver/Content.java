// Stands in for the city's request server (the real one can't be had here): the byte-level
// helpers of the stand-in (form and multipart bodies, PNG, PDF, CSV and RSS files it serves).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Content {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private Content() {
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Decodes "a=1&b=2" (application/x-www-form-urlencoded, UTF-8) into params. */
    static void form(String raw, Map<String, List<String>> params) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            add(params, k, v);
        }
    }

    static void add(Map<String, List<String>> params, String k, String v) {
        List<String> l = params.get(k);
        if (l == null) params.put(k, l = new ArrayList<String>());
        l.add(v);
    }

    /** Splits a multipart/form-data body: text parts go to params, file parts to files. */
    static void multipart(byte[] body, String contentType, Map<String, List<String>> params, Map<String, byte[]> files) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            String head = new String(body, start, headEnd - start, UTF8);
            int from = headEnd + 4, to = next - 2;
            String name = attr(head, "name"), filename = attr(head, "filename");
            byte[] data = new byte[Math.max(0, to - from)];
            System.arraycopy(body, from, data, 0, data.length);
            if (filename != null) files.put(name, data);
            else add(params, name, new String(data, UTF8));
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A solid 48x48 RGB PNG whose colour follows the name, so placeholders tell apart. */
    static byte[] png(String name) {
        int rgb = (name.hashCode() * 0x9E3779B1) & 0xFFFFFF;
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(zipped);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", zipped.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A one-page PDF 1.4 showing the given lines in Helvetica. */
    static byte[] pdf(JsonArray lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 20 TL 60 780 Td");
        for (JsonElement l : lines) {
            text.append(" (").append(l.getAsString().replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(UTF8);
    }

    /** Comma-separated lines, the first naming the columns; a cell with a comma or a quote is quoted. */
    static String csv(JsonArray rows) {
        StringBuilder b = new StringBuilder();
        for (JsonElement row : rows) {
            JsonArray cells = row.getAsJsonArray();
            for (int i = 0; i < cells.size(); i++) {
                String cell = cells.get(i).getAsString();
                boolean quote = cell.contains(",") || cell.contains("\"");
                b.append(i > 0 ? "," : "").append(quote ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
            }
            b.append("\n");
        }
        return b.toString();
    }

    /** RSS 2.0 of one news source: channel tags first, then each item with its image as enclosure. */
    static String rss(JsonObject source) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n");
        b.append("<title>").append(esc(str(source, "name"))).append("</title><link>{host}/rss/").append(str(source, "id"))
                .append(".xml</link><description>").append(esc(str(source, "name"))).append("</description>\n");
        for (JsonElement e : source.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            String img = str(it, "image");
            String html = "<p>" + str(it, "description") + "</p>" + (img == null ? "" : "<img src=\"" + img + "\"/>");
            b.append("<item><title>").append(esc(str(it, "title"))).append("</title><description>").append(esc(html))
                    .append("</description><link>").append(esc(str(it, "link"))).append("</link><guid>").append(esc(str(it, "link")))
                    .append("</guid><dc:creator>").append(esc(str(it, "author"))).append("</dc:creator><pubDate>")
                    .append(rfc822(str(it, "date"))).append("</pubDate>");
            if (img != null) {
                b.append("<enclosure url=\"").append(esc(img)).append("\" type=\"image/png\" length=\"0\"/><media:content url=\"")
                        .append(esc(img)).append("\" medium=\"image\" type=\"image/png\"/>");
            }
            b.append("</item>\n");
        }
        return b.append("</channel>\n</rss>\n").toString();
    }

    static String now() {
        return format(new Date(), ISO);
    }

    private static String rfc822(String iso) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(ISO, Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format(in.parse(iso), "EEE, dd MMM yyyy HH:mm:ss z");
        } catch (Exception e) {
            return format(new Date(), "EEE, dd MMM yyyy HH:mm:ss z");
        }
    }

    private static String format(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
