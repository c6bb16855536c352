/*
 * Runs Main end to end on small tagged PDFs and checks its JSON: the metadata, a chapters tree
 * built from numbered headings, and each page's content list. Every test saves doc.pdf in dir and
 * starts the program in its own JVM there, so written images land under IMAGES relative to that
 * folder. The -page, -images, -dpi and -solr options are each exercised. Solr posting happens only
 * with -solr yes.
 */
package com.ixtanor.texthunter;

import static com.ixtanor.texthunter.TestPdf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	/**
	 * Folder, relative to the run's working directory, where the images of doc.pdf are expected to
	 * be written. The JSON image values repeat only the doc.pdf/ part and the file name.
	 */
	private static final String IMAGES = "sites/all/modules/docsite/docsite_documentation/images/doc.pdf/";

	/**
	 * A fresh folder for each test, used both for doc.pdf and as the forked program's working
	 * directory.
	 */
	@TempDir
	Path dir;

	@Test
	void printsTheWholeDocument() throws Exception {
		// The closing P holds the byte written as \222, which the test expects to be printed as a
		// plain apostrophe in the note.
		PDDocument doc = doc("/Artifact <</Type /Pagination>> BDC BT /F1 9 Tf 72 770 Td (Header) Tj ET EMC\n"
				+ block("H1", 720, "1 Intro") + "/P <</MCID 1>> BDC BT /F1 12 Tf 72 700 Td (See ) Tj ET "
				+ "/Link <</MCID 2>> BDC BT 72 690 Td (site) Tj ET EMC EMC\n" + block("P", 680, "Figure 1 Board"),
				block("H2", 720, "Setup") + block("H3", 710, "Parts") + block("LBody", 700, "One")
				+ block("LBody", 690, "Two") + block("P", 680, "NOTE 2: Careful") + block("H4", 670, "Use")
				+ block("H5", 660, "End") + block("H6", 650, "Fin") + block("P", 640, "NOTE: It\\222s"));
		link(doc, 0, "https://example.org/");
		Run run = run(dir, save(doc, dir));
		assertEquals(0, run.code());
		// Author and creation date come from the document information set in TestPdf.doc; the date
		// is expected printed as March 5, 2021.
		assertJson("{title:'Manual',subject:'Guide',author:'Ann',created:'March 5, 2021',pages:2}", run.json().get("metadata"));
		// Only the numbered H1 '1 Intro' yields a chapter, tagged 1, and the same tag is repeated
		// on that heading's entry.
		assertJson("[{tag:'1',title:'1 Intro'}]", run.json().get("chapters"));
		assertJson("{page:1,type:'page',content:[{tag:'H1',value:'1 Intro',chapter:'1'},{tag:'P',value:'See |sSs|"
				+ "{\"tag\":\"a\",\"link\":\"https://example.org/\",\"class\":\"external\"}|mMm|site|eEe|'},"
				+ "{tag:'img',counter:0},{tag:'P',class:'desc',value:'Figure 1 Board'}]}", run.page(0));
		assertJson("{page:2,content:[{tag:'H2',value:'Setup'},{tag:'H3',value:'Parts'},{tag:'ul',value:"
				+ "[{tag:'li',value:'One'},{tag:'li',value:'Two'}]},{tag:'note',value:'NOTE 2: Careful'},{tag:'H4',value:'Use'},"
				+ "{tag:'H5',value:'End'},{tag:'H6',value:'Fin'},{tag:'note',value:\"NOTE: It's\"}]}", run.page(1));
	}

	@Test
	void pageOptionPrintsOnlyThatPage() throws Exception {
		PDDocument doc = doc(block("P", 700, "First"), block("P", 700, "Second"));
		// Clearing the creation date must leave the created field out of the metadata, as the next
		// assertions check.
		doc.getDocumentInformation().setCreationDate(null);
		Run run = run(dir, "-page", "2", save(doc, dir));
		assertJson("{title:'Manual',subject:'Guide',author:'Ann',pages:1}", run.json().get("metadata"));
		assertJson("[{page:2,content:[{tag:'P',value:'Second'}]}]", run.json().get("pages"));
	}

	@Test
	void contentsPagesListTheirEntriesWithPageNumbers() throws Exception {
		String entries = "/Reference <</MCID 1>> BDC BT /F1 12 Tf 72 700 Td (1 Introduction ........ 2) Tj ET EMC\n"
				+ "/Reference <</MCID 2>> BDC BT 72 690 Td (2 Setup ........ 14 ) Tj ET EMC\n";
		// The entries are shared, so only the H1 text differs; List of Figures is expected to give
		// type tof.
		Run run = run(dir, pdf(dir, block("H1", 720, "Table of Contents") + entries, block("H1", 720, "List of Figures") + entries));
		String items = "[{tag:'item',value:'1 Introduction ',page:2},{tag:'item',value:'2 Setup  ',page:14}]";
		assertJson("{page:1,type:'toc',content:[{tag:'H1',value:'Table of Contents'},{tag:'toc',value:" + items + "}]}", run.page(0));
		assertJson("{page:2,type:'tof',content:[{tag:'H1',value:'List of Figures'},{tag:'tof',value:" + items + "}]}", run.page(1));
	}

	@Test
	void numberedHeadingsMakeChapters() throws Exception {
		// Headings numbered 3 and 3.2 become nested chapters tagged 3 and 3_2. Neither 3.2.1 nor
		// the unnumbered Notes gets a chapter.
		Run run = run(dir, pdf(dir, block("H1", 720, "3 Wiring") + block("H2", 700, "3.2 Cables") + block("H2", 680, "3.2.1 Plugs"),
				block("H1", 720, "4 Care") + block("H2", 700, "Notes")));
		assertJson("[{tag:'3',title:'3 Wiring',children:[{tag:'3_2',title:'3.2 Cables'}]},{tag:'4',title:'4 Care'}]",
				run.json().get("chapters"));
		assertJson("[{tag:'H1',value:'3 Wiring',chapter:'3'},{tag:'H2',chapter:'3_2',value:'3.2 Cables'},"
				+ "{tag:'H2',value:'3.2.1 Plugs'}]", run.page(0).get("content"));
		assertJson("[{tag:'H1',value:'4 Care',chapter:'4'},{tag:'H2',value:'Notes'}]", run.page(1).get("content"));
	}

	@Test
	void boldAndItalicFontRunsAreMarkedOutsideHeadings() throws Exception {
		// /F2 carries weight 700 and /F3 the italic flag, so b is the bold run and d the italic
		// one.
		String runs = "BDC BT /F1 12 Tf 72 700 Td (a ) Tj /F2 12 Tf (b) Tj /F1 12 Tf ( c ) Tj /F3 12 Tf (d) Tj ET EMC\n";
		Run run = run(dir, pdf(dir, "/P <</MCID 1>> " + runs + "/LBody <</MCID 2>> " + runs + "/H2 <</MCID 3>> " + runs));
		// Inside P and LBody the runs are wrapped in |bBb| and |iIi| markers, while inside H2 the
		// same text comes out plain.
		assertJson("[{tag:'P',value:'a |bBb|b|/bBb| c |iIi|d|/iIi|'},{tag:'ul',value:[{tag:'li',value:'a |bBb|b|/bBb| c |iIi|d|/iIi|'}]},"
				+ "{tag:'H2',value:'a b c d'}]", run.page(0).get("content"));
	}

	@Test
	void inlineBulletsBecomeAList() throws Exception {
		// Each \000\203 pair is expected to end the text before it and start a li whose value
		// begins with a bullet, so Tools: stays a paragraph.
		Run run = run(dir, pdf(dir, block("P", 700, "Tools:\\000\\203Saw\\000\\203Drill")));
		assertJson("[{tag:'P',value:'Tools:'},{tag:'ul',value:[{tag:'li',value:'\u2022Saw'},{tag:'li',value:'\u2022Drill'}]}]",
				run.page(0).get("content"));
	}

	/**
	 * Fills a 100 by 20 rectangle in the given grey, then a 4 by 4 white square inset by 2 points
	 * inside the P block. The text is drawn at the rectangle's corner.
	 */
	private static String cell(String grey, int x, int y, String text) {
		return grey + " g " + x + " " + y + " 100 20 re f /P <</MCID 0>> BDC 1 g " + (x + 2) + " " + (y + 2)
				+ " 4 4 re f BT /F1 12 Tf " + x + " " + y + " Td (" + text + ") Tj ET EMC\n";
	}

	@Test
	void cellsMakeATableOrALog() throws Exception {
		// Page one has rows at y 400 and 380 with greys 0.8 and 1, and page two has a single row
		// at y 0 with greys 0.8 and 0.5.
		Run run = run(dir, pdf(dir, cell("0.8", 72, 400, "A1") + cell("0.8", 172, 400, "B1") + cell("1", 72, 380, "A2")
				+ cell("1", 172, 380, "B2") + block("P", 300, "After"), cell("0.8", 72, 0, "A1") + cell("0.5", 172, 0, "B1")));
		assertJson("[{tag:'table',value:[[{tag:'td',value:'A1',bg:0.8},{tag:'td',value:'B1',bg:0.8}],"
				+ "[{tag:'td',value:'A2',bg:1},{tag:'td',value:'B2',bg:1}]]},{tag:'P',value:'After'}]", run.page(0).get("content"));
		// The single row with mixed greys is expected as a log of items rather than as a table.
		assertJson("[{tag:'log',value:[{tag:'item',value:'A1'},{tag:'item',value:'B1'}]}]", run.page(1).get("content"));
	}

	/**
	 * Page 0 draws Logo inside a pagination artifact and Im0 inside a Figure after its caption;
	 * both names are registered as 4 by 3 images.
	 */
	private String imagePdf() throws Exception {
		PDDocument doc = doc("/Artifact <</Type /Pagination>> BDC q 100 0 0 20 50 750 cm /Logo Do Q EMC\n"
				+ block("P", 700, "Figure 1 Board") + "/Figure <</MCID 1>> BDC q 50 0 0 50 72 300 cm /Im0 Do Q EMC\n");
		image(doc, 0, "Im0");
		image(doc, 0, "Logo");
		return save(doc, dir);
	}

	@Test
	void imagesButTheHeaderAreWrittenAndFillTheirFigure() throws Exception {
		Run run = run(dir, imagePdf());
		assertJson("[{tag:'img',value:'doc.pdf/im0_0.png'},{tag:'P',class:'desc',value:'Figure 1 Board'}]", run.page(0).get("content"));
		// Only the figure image is written, and the Logo in the header artifact produces no file.
		assertArrayEquals(new String[] {"im0_0.png"}, dir.resolve(IMAGES).toFile().list());
		assertEquals(4, ImageIO.read(dir.resolve(IMAGES + "im0_0.png").toFile()).getWidth());
	}

	@Test
	void listsCloseBeforeFiguresAndFiguresFillTheirCaptionsInOrder() throws Exception {
		// Both captions come before the list item, and both figures come after it.
		PDDocument doc = doc(block("P", 700, "Figure 1 Front") + block("P", 690, "Figure 2 Back") + block("LBody", 680, "Item")
				+ "/Figure <</MCID 1>> BDC q 50 0 0 50 72 300 cm /Im0 Do Q EMC /Figure <</MCID 2>> BDC q 50 0 0 50 72 200 cm /Im1 Do Q EMC\n");
		image(doc, 0, "Im0");
		image(doc, 0, "Im1");
		Run run = run(dir, save(doc, dir));
		// The expected names are im0_0 and im1_0 for the two figures on page index 0. Each img
		// lands before its own caption, and the ul follows the last caption.
		assertJson("[{tag:'img',value:'doc.pdf/im0_0.png'},{tag:'P',class:'desc',value:'Figure 1 Front'},{tag:'img',value:'doc.pdf/im1_0.png'},"
				+ "{tag:'P',class:'desc',value:'Figure 2 Back'},{tag:'ul',value:[{tag:'li',value:'Item'}]}]", run.page(0).get("content"));
	}

	@Test
	void imagesOptionTurnsImageExtractionOff() throws Exception {
		Run run = run(dir, "-images", "no", imagePdf());
		// With -images no, the img entry falls back to counter 0 and the sites folder is never
		// created.
		assertJson("[{tag:'img',counter:0},{tag:'P',class:'desc',value:'Figure 1 Board'}]", run.page(0).get("content"));
		assertFalse(Files.exists(dir.resolve("sites")));
	}

	@Test
	void inlineShapesAreRenderedAtTheGivenDpi() throws Exception {
		// The clip rectangle is 200 by 150 points at 72, 500, with a filled blue square drawn
		// inside it.
		Run run = run(dir, "-dpi", "150", pdf(dir, block("P", 700, "Other"), block("P", 700, "Figure 2 Wiring")
				+ "/InlineShape <</MCID 3>> BDC q 72 500 200 150 re W n 0 0 1 rg 80 510 50 50 re f Q EMC\n"));
		// The shape is written as dti0_1.jpg and fills the figure placeholder before its caption
		// on page index 1.
		assertJson("[{tag:'img',value:'doc.pdf/dti0_1.jpg'},{tag:'P',class:'desc',value:'Figure 2 Wiring'}]", run.page(1).get("content"));
		BufferedImage diagram = ImageIO.read(dir.resolve(IMAGES + "dti0_1.jpg").toFile());
		// The test expects 437 by 333 pixels for the 200 by 150 point clip rendered at 150 dpi.
		assertEquals(437, diagram.getWidth());
		assertEquals(333, diagram.getHeight());
	}

	@Test
	void missingInputOrOptionValuePrintsUsage() throws Exception {
		// Three calls that must fail: no arguments, an option without an input file, and an input
		// followed by -images with no value.
		assertUsage(dir, new String[] {}, new String[] {"-dpi", "150"}, new String[] {"doc.pdf", "-images"});
	}

	@Test
	void postsEachPageToSolrOnlyWhenAsked() throws Exception {
		String pdf = pdf(dir, block("P", 700, "Alpha"), block("P", 700, "Beta"), block("P", 700, "Gamma"));
		List<String> posts = new ArrayList<>();
		assertEquals(0, runWithSolr(dir, posts, pdf).code());
		// Without -solr yes nothing is posted. This also leaves posts empty, so the next run's
		// posts start at index 0, as assertPagesPosted expects.
		assertEquals(List.of(), posts);
		assertEquals(0, runWithSolr(dir, posts, "-solr", "yes", pdf).code());
		assertPagesPosted(posts, "Alpha", "Beta", "Gamma");
	}
}
