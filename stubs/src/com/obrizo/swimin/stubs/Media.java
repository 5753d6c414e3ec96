// Stand-in for the portal's servers: generated media, i.e. solid-colour placeholder images for the
// image hosts and the one-page PDF of a training's print URL. Nothing binary is kept in the repo.
package com.obrizo.swimin.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
final class Media {
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** A 96x64 image of one colour derived from the name, encoded as the extension says. */
    static byte[] placeholder(String name) {
        return images.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = java.awt.Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(img, format(n), out)) throw new IOException("no writer for " + n);
            } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        });
    }

    private static String format(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "jpeg" : n.endsWith(".gif") ? "gif" : "png";
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    /** A one-page PDF: the training's name, then its time, distance and drills. */
    static byte[] trainingPdf(Map<String, Object> t) {
        List<String> lines = new ArrayList<>();
        Object time = t.get("time") instanceof Map<?, ?> m ? m.get("min") : null;
        Object meters = ((Map<String, Object>) t.get("distance")).get("meters");
        lines.add((time == null ? "" : time + " min - ") + meters + " m");
        List<Map<String, Object>> sets = new ArrayList<>((List<Map<String, Object>>) t.getOrDefault("sets", List.of()));
        sets.sort(Comparator.comparingLong(s -> Store.num(s.getOrDefault("order", 0L))));
        for (Map<String, Object> s : sets) {
            lines.add("");
            lines.add(String.valueOf(s.get("name")));
            for (Object dobj : (List<Object>) s.getOrDefault("drills", List.of())) {
                Map<String, Object> d = (Map<String, Object>) dobj;
                lines.add("  " + d.get("repetitions") + " x " + d.get("distance") + " m  " + d.get("name")
                        + (d.get("rest") == null ? "" : "  (rest " + d.get("rest") + " s)"));
            }
        }
        StringBuilder c = new StringBuilder("BT\n/F1 18 Tf\n50 790 Td\n(" + pdfText(String.valueOf(t.get("name"))) + ") Tj\n/F1 11 Tf\n14 TL\nT*\n");
        for (String l : lines) c.append("(").append(pdfText(l)).append(") '\n");
        c.append("ET\n");
        byte[] content = c.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null, // the content stream
            "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] offsets = new long[objects.length];
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] != null) write(out, objects[i] + "\n");
            else {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.writeBytes(content);
                write(out, "endstream\n");
            }
            write(out, "endobj\n");
        }
        long xref = out.size();
        write(out, "xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (long off : offsets) write(out, String.format("%010d 00000 n \n", off));
        write(out, "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    /** Escapes a PDF string literal; characters outside Latin-1 become '?'. */
    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') b.append('\\').append(ch);
            else b.append(ch < 0x20 || ch > 0xff ? '?' : ch);
        }
        return b.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }
}
