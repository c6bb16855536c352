package com.ixtanor.texthunter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

/**
 * Shared by the tests of both modules: builds small tagged PDFs from content streams and runs the
 * module's Main on them, each run in a JVM of its own with the given folder as its working directory.
 */
class TestPdf {
    /**
     * code is the exit code, out is standard output and err is standard error of the run.
     */
    record Run(int code, String out, String err) {
        JsonObject json() {
            return JsonParser.parseString(out).getAsJsonObject();
        }

        JsonObject page(int i) {
            return json().getAsJsonArray("pages").get(i).getAsJsonObject();
        }
    }

    /** A Helvetica font whose descriptor carries the weight and the italic flag. */
    static PDFont font(int weight, boolean italic) throws IOException {
        COSDictionary descriptor = new COSDictionary();
        descriptor.setName(COSName.TYPE, "FontDescriptor");
        descriptor.setName(COSName.FONT_NAME, "Helvetica");
        // In PDF font flags, 32 is Nonsymbolic and 64 is Italic, so 96 sets both.
        descriptor.setInt(COSName.FLAGS, italic ? 96 : 32);
        descriptor.setInt(COSName.FONT_WEIGHT, weight);
        COSDictionary font = new COSDictionary();
        font.setName(COSName.TYPE, "Font");
        font.setName(COSName.SUBTYPE, "Type1");
        font.setName(COSName.BASE_FONT, "Helvetica");
        font.setItem(COSName.FONT_DESC, descriptor);
        return new PDType1Font(font);
    }

    /** A document with one page a stream: /F1 regular, /F2 bold and /F3 italic on each page. */
    static PDDocument doc(String... streams) throws IOException {
        PDDocument doc = new PDDocument();
        doc.getDocumentInformation().setTitle("Manual");
        doc.getDocumentInformation().setSubject("Guide");
        doc.getDocumentInformation().setAuthor("Ann");
        // The tests expect this date printed as 'March 5, 2021'.
        doc.getDocumentInformation().setCreationDate(new GregorianCalendar(2021, Calendar.MARCH, 5));
        for (String stream : streams) {
            PDPage page = new PDPage();
            page.setResources(new PDResources());
            // Every page gets all three fonts, used or not.
            page.getResources().put(COSName.getPDFName("F1"), font(400, false));
            page.getResources().put(COSName.getPDFName("F2"), font(700, false));
            page.getResources().put(COSName.getPDFName("F3"), font(400, true));
            PDStream contents = new PDStream(doc);
            try (OutputStream out = contents.createOutputStream()) {
                // ISO-8859-1 writes each char as one byte, so backslash escapes reach the stream
                // as typed.
                out.write(stream.getBytes(StandardCharsets.ISO_8859_1));
            }
            page.setContents(contents);
            doc.addPage(page);
        }
        return doc;
    }

    static void link(PDDocument doc, int page, String target) throws IOException {
        PDActionURI uri = new PDActionURI();
        uri.setURI(target);
        PDAnnotationLink link = new PDAnnotationLink();
        link.setAction(uri);
        // The annotation has no rectangle; on each page, links are told apart only by the order
        // they are added.
        doc.getPage(page).getAnnotations().add(link);
    }

    /** Puts a 4 x 3 image into the page's resources under the given name. */
    static void image(PDDocument doc, int page, String name) throws IOException {
        // A new image of this type is all black; the tests check its width of 4.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        doc.getPage(page).getResources().put(COSName.getPDFName(name), LosslessFactory.createFromImage(doc, image));
    }

    /** Saves and closes the document as doc.pdf in dir, and gives its name, for a run in dir. */
    static String save(PDDocument doc, Path dir) throws IOException {
        doc.save(dir.resolve("doc.pdf").toFile());
        // The document is closed here, so it can't be used after saving.
        doc.close();
        return "doc.pdf";
    }

    /** Saves a document of the given streams in dir and gives its name. */
    static String pdf(Path dir, String... streams) throws IOException {
        return save(doc(streams), dir);
    }

    static void assertJson(String expected, Object actual) {
        // Lenient parsing accepts the single quotes and bare keys of the expected strings, and
        // JSON objects compare regardless of key order.
        assertEquals(JsonParser.parseString(expected), actual);
    }

    /** Runs Main in dir; arguments that start with -D are passed to the JVM. */
    static Run run(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // -D arguments must come before the class name so the JVM reads them as system properties;
        // after it, they would reach Main as arguments.
        Arrays.stream(args).filter(a -> a.startsWith("-D")).forEach(cmd::add);
        cmd.add("com.ixtanor.texthunter.Main");
        Arrays.stream(args).filter(a -> !a.startsWith("-D")).forEach(cmd::add);
        // Standard error goes to a file so the child can't block on a full error pipe while
        // standard output is read to its end.
        Path err = Files.createTempFile(dir, "err", ".txt");
        Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(err.toFile()).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out, Files.readString(err));
    }

    /** Runs Main with solr.url pointed at a local server that keeps each post as "path body". */
    static Run runWithSolr(Path dir, List<String> posts, String... args) throws Exception {
        // Port 0 takes any free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            List<String> all = new ArrayList<>(List.of(args));
            all.add(0, "-Dsolr.url=http://localhost:" + server.getAddress().getPort() + "/solr/core/update/json?wt=json&commit=true");
            return run(dir, all.toArray(new String[0]));
        } finally {
            // The server stops even if the run throws.
            server.stop(0);
        }
    }

    /** Each post holds the document of its page: id, title, page_i, that page's text and file_s. */
    static void assertPagesPosted(List<String> posts, String... texts) {
        assertEquals(texts.length, posts.size());
        for (int i = 0; i < texts.length; i++) {
            // The split is at the first space only, since the body holds spaces of its own.
            String[] post = posts.get(i).split(" ", 2);
            assertEquals("/solr/core/update/json?wt=json&commit=true", post[0]);
            // The id and page_i use the zero-based page index, and content ends in a newline.
            assertJson("{add:{doc:{id:'doc.pdf/" + i + "',title:'Manual',page_i:" + i + ",content:'" + texts[i]
                    + "\\n',file_s:'doc.pdf'}}}", JsonParser.parseString(post[1]));
        }
    }

    /** Each run prints the usage on standard error, nothing on standard output, and exits 1. */
    static void assertUsage(Path dir, String[]... runs) throws Exception {
        for (String[] args : runs) {
            Run run = run(dir, args);
            assertEquals(1, run.code());
            assertTrue(run.err().startsWith("Usage: java -jar texthunter.jar [options] <inputfile>"), run.err());
            assertEquals("", run.out());
        }
    }

    /** A tagged block: /tag with an MCID, text drawn at y. */
    static String block(String tag, int y, String text) {
        // Every block uses MCID 0, x 72 and /F1 at 12 points; only the tag, y and text differ.
        return "/" + tag + " <</MCID 0>> BDC BT /F1 12 Tf 72 " + y + " Td (" + text + ") Tj ET EMC\n";
    }
}
