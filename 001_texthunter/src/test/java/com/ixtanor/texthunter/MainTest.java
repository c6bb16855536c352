/*
 * Runs the program end to end on small tagged PDFs built in a temporary folder, and compares its
 * JSON output with expected trees page by page. Each test builds content streams with the TestPdf
 * helpers and saves doc.pdf into dir. It then starts Main in a separate JVM with dir as the
 * working directory, and checks the exit code, the metadata and each page's content list. Most
 * runs pass -solr no so that nothing is posted; the last test points posting at a local HTTP
 * server.
 */
package com.ixtanor.texthunter;

import static com.ixtanor.texthunter.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * JUnit gives each test a fresh folder, which is both where doc.pdf is saved and the working
     * directory of the forked run, so relative output paths land inside it.
     */
    @TempDir
    Path dir;

    @Test
    void printsTheWholeDocument() throws Exception {
        // The first page mixes a pagination artifact, whose Header text must not appear in the
        // output, with a heading, a paragraph, a Link run and a figure caption. The second page
        // covers headings H2 to H5, consecutive LBody items and NOTE paragraphs.
        PDDocument doc = doc("/Artifact <</Type /Pagination>> BDC BT /F1 9 Tf 72 770 Td (Header) Tj ET EMC\n"
                + block("H1", 720, "Intro") + block("P", 700, "See ")
                + "/Link <</MCID 2>> BDC BT 72 690 Td (site) Tj ET EMC\n" + block("P", 680, "Figure 1 Board"),
                block("H2", 720, "Setup") + block("H3", 710, "Parts") + block("LBody", 700, "One")
                + block("LBody", 690, "Two") + block("P", 680, "NOTE 2: Careful") + block("H4", 670, "Use")
                + block("H5", 660, "End") + block("P", 650, "NOTE: Last"));
        // This page 0 annotation supplies the target for the only Link run on that page.
        link(doc, 0, "https://example.org/");
        Run run = run(dir, "-solr", "no", save(doc, dir));
        assertEquals(0, run.code());
        assertJson("{title:'Manual',subject:'Guide',pages:2}", run.json().get("metadata"));
        // The link appears inline in the paragraph value between the |sSs|, |mMm| and |eEe|
        // markers. A caption starting with Figure gets class desc and an img entry ahead of it,
        // even though the page draws no image.
        assertJson("{page:1,type:'page',content:[{tag:'H1',value:'Intro'},{tag:'P',value:'See |sSs|"
                + "{\"tag\":\"a\",\"link\":\"https://example.org/\",\"class\":\"external\"}|mMm|site|eEe|'},"
                + "{tag:'img'},{tag:'P',class:'desc',value:'Figure 1 Board'}]}", run.page(0));
        // The two LBody blocks are gathered into one ul, and both the numbered and unnumbered NOTE
        // paragraphs become note entries.
        assertJson("{page:2,content:[{tag:'H2',value:'Setup'},{tag:'H3',value:'Parts'},{tag:'ul',value:"
                + "[{tag:'li',value:'One'},{tag:'li',value:'Two'}]},{tag:'note',value:'NOTE 2: Careful'},"
                + "{tag:'H4',value:'Use'},{tag:'H5',value:'End'},{tag:'note',value:'NOTE: Last'}]}", run.page(1));
    }

    @Test
    void linksAndListsStayOnTheirPage() throws Exception {
        // Each page draws a paragraph with two Link runs nested inside it.
        String links = "/P <</MCID 1>> BDC BT /F1 12 Tf 72 700 Td (Go ) Tj ET /Link <</MCID 2>> BDC BT (a) Tj ET EMC "
                + "/Link <</MCID 3>> BDC BT (b) Tj ET EMC EMC\n";
        PDDocument doc = doc(links + block("LBody", 690, "Item"), links);
        link(doc, 0, "https://a.example/");
        link(doc, 0, "https://b.example/");
        // All three annotations go on page 0, so its two Link runs are expected to take the first
        // two targets in order and leave the third unused; page 1 has no annotations.
        link(doc, 0, "https://c.example/");
        Run run = run(dir, "-solr", "no", save(doc, dir));
        String a = "|sSs|{\"tag\":\"a\",\"link\":\"%s\",\"class\":\"external\"}|mMm|%s|eEe|";
        assertJson("[{tag:'P',value:'Go " + String.format(a + a, "https://a.example/", "a", "https://b.example/", "b")
                + "'},{tag:'ul',value:[{tag:'li',value:'Item'}]}]", run.page(0).get("content"));
        // The runs on page 1 get empty links rather than the target left over from page 0, and the
        // ul from page 0 does not carry over to page 1.
        assertJson("[{tag:'P',value:'Go " + String.format(a + a, "", "a", "", "b") + "'}]", run.page(1).get("content"));
    }

    @Test
    void pageOptionPrintsOnlyThatPage() throws Exception {
        Run run = run(dir, "-solr", "no", "-page", "2", pdf(dir, block("P", 700, "First"), block("P", 700, "Second")));
        // The pages count is the number of pages printed, here one, not the two in the file.
        assertEquals(1, run.json().getAsJsonObject("metadata").get("pages").getAsInt());
        assertJson("[{page:2,content:[{tag:'P',value:'Second'}]}]", run.json().get("pages"));
    }

    @Test
    void contentsPagesListTheirEntriesWithPageNumbers() throws Exception {
        String entries = "/Reference <</MCID 1>> BDC BT 72 700 Td (1 Introduction ........ 2) Tj ET EMC\n"
                + "/Reference <</MCID 2>> BDC BT 72 690 Td (2 Setup ........ 14) Tj ET EMC\n";
        Run run = run(dir, "-solr", "no", pdf(dir, block("H1", 720, "Table of Contents") + entries,
                block("H1", 720, "Table of Figures") + entries));
        // The dotted leader is dropped and the trailing number becomes the page: '1 Introduction
        // ........ 2' gives value '1 Introduction ' and page 2.
        String items = "[{tag:'item',value:'1 Introduction ',page:2},{tag:'item',value:'2 Setup ',page:14}]";
        // Both pages have the same entries, so the H1 text alone decides the page type and the
        // list tag: Table of Contents gives toc, Table of Figures gives tof.
        assertJson("{page:1,type:'toc',content:[{tag:'H1',value:'Table of Contents'},{tag:'toc',value:" + items + "}]}", run.page(0));
        assertJson("{page:2,type:'tof',content:[{tag:'H1',value:'Table of Figures'},{tag:'tof',value:" + items + "}]}", run.page(1));
    }

    /**
     * Fills a 100 by 20 rectangle at x, y and draws the text of a P block at the same corner.
     */
    private static String cell(int x, int y, String text) {
        return "/P <</MCID 0>> BDC " + x + " " + y + " 100 20 re f BT /F1 12 Tf " + x + " " + y + " Td (" + text + ") Tj ET EMC\n";
    }

    @Test
    void filledRectanglesMakeTableRowsByTheirY() throws Exception {
        // B1 sits 5 points above A1 yet is expected in the same row; A2 and B2 at y 380 form the
        // second row, and the paragraph at y 300 stays outside the table.
        Run run = run(dir, "-solr", "no", pdf(dir, cell(72, 400, "A1") + cell(172, 405, "B1") + cell(72, 380, "A2")
                + cell(172, 380, "B2") + block("P", 300, "After")));
        assertJson("[{tag:'table',value:[[{tag:'td',value:'A1'},{tag:'td',value:'B1'}],"
                + "[{tag:'td',value:'A2'},{tag:'td',value:'B2'}]]},{tag:'P',value:'After'}]", run.page(0).get("content"));
    }

    @Test
    void imagesAreWrittenAndFillTheirFigurePlaceholder() throws Exception {
        PDDocument doc = doc(block("P", 700, "Cover"), block("P", 700, "Figure 1 Board")
                + "/Figure <</MCID 1>> BDC q 50 0 0 50 72 300 cm /Im1 Do Q EMC\n");
        // Registers a 4 by 3 image on page index 1, so the expected file is
        // images/doc.pdf/im0_1.png with a width of 4.
        image(doc, 1, "Im1");
        Run run = run(dir, "-solr", "no", save(doc, dir));
        assertJson("[{tag:'img',value:'doc.pdf/im0_1.png'},{tag:'P',class:'desc',value:'Figure 1 Board'}]",
                run.page(1).get("content"));
        assertEquals(4, ImageIO.read(dir.resolve("images/doc.pdf/im0_1.png").toFile()).getWidth());
    }

    @Test
    void missingInputOrOptionValuePrintsUsage() throws Exception {
        // Three calls that must fail: no arguments, options without an input file, and an input
        // followed by -page with no value.
        assertUsage(dir, new String[] {}, new String[] {"-solr", "no"}, new String[] {"doc.pdf", "-page"});
    }

    @Test
    void postsEachPageToSolr() throws Exception {
        List<String> posts = new ArrayList<>();
        // Each page holds one block, so each page should become exactly one post with that block's
        // text.
        String pdf = pdf(dir, block("P", 700, "Alpha"), block("P", 700, "Beta"), block("P", 700, "Gamma"));
        assertEquals(0, runWithSolr(dir, posts, pdf).code());
        assertPagesPosted(posts, "Alpha", "Beta", "Gamma");
    }
}
