/*
 * Reads the PDF named on the command line and prints one UTF-8 JSON object to standard output,
 * holding document metadata, chapters gathered by ContentExtractor and one object per page. For
 * each page in range, main refreshes the static link and font fields, writes the page's image
 * XObjects as PNG files and can post the page text to a Solr update endpoint. It then cuts the
 * page's content-stream tokens into tagged Token runs and turns each run into JSON elements:
 * headings, paragraphs, lists, contents lists, figure placeholders and tables. Table cells are
 * buffered across tokens and handed to TableExtractor.
 */
package com.ixtanor.texthunter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.text.PDFTextStripper;

public class Main
{
    private static final String PAGE = "-page";
    private static final String SOLR = "-solr";
    private static final String IMAGES = "-images";
    private static final String DPI = "-dpi";
    /**
     * Filled by getAnnotationLinks with the URI targets of link annotations, and replaced with a
     * new list for every page, so it only ever holds the current page's links.
     */
    public static LinkedList<String> externalLinks;
    /**
     * Maps each font resource name of the current page to its font, and is replaced on every page.
     */
    public static HashMap<String, PDFont> pageFonts;
    /**
     * Stays 0 unless -dpi is given; main then turns 0 into 96 before any DiagramExtractor is
     * built.
     */
    private static int dpi;
    /**
     * One instance serves every page, so the chapters that addChapter collects build up across the
     * document and getChaptersFromContent returns them all at the end.
     */
    private static ContentExtractor contentExtractor;

    /**
     * Each option consumes the next argument, and usage() exits with status 1 when that argument
     * is missing. Only the first non-option argument is taken as the PDF, and later ones are
     * ignored.
     */
    public static void main( String[] args ) throws IOException
    {

        String pdfFile = null;
        // By default the whole document is read; the endPage sentinel is clamped to the real page
        // count once the file is loaded.
        int startPage = 1;
        int endPage = Integer.MAX_VALUE;
        boolean runSolr = false;
        boolean ignoreImages = false;
        contentExtractor = new ContentExtractor();

        // These tags close an open bullet list. When the token after an LBody has one of them, the
        // gathered items are emitted as one ul. LBody is not among them, so consecutive LBody
        // tokens join the same list.
        ArrayList<String> stop = new ArrayList<String>();
        stop.add("P");
        stop.add("H1");
        stop.add("H2");
        stop.add("H3");
        stop.add("H4");
        stop.add("H5");
        stop.add("H6");
        stop.add("Figure");
        stop.add("InlineShape");

        // Only marked-content names in this list open a new Token; every other object joins the
        // Token opened before it.
        ArrayList<String> tokenizer = new ArrayList<String>();
        tokenizer.add("P");
        tokenizer.add("H1");
        tokenizer.add("H2");
        tokenizer.add("H3");
        tokenizer.add("H4");
        tokenizer.add("H5");
        tokenizer.add("H6");
        tokenizer.add("LBody");
        tokenizer.add("Figure");
        tokenizer.add("InlineShape");

        // Maps "im" plus an index to the saved image's path under the file's name, and is cleared
        // at the start of every page.
        HashMap<String, String> images = new HashMap<String, String>();

        for( int i=0; i<args.length; i++ )
        {
          switch (args[ i ]) {
            case Main.PAGE:
              i++;
              if( i >= args.length )
              {
                  usage();
              }
              // A single page is selected, so start and end are equal. A value that is not a
              // number throws NumberFormatException.
              startPage = Integer.parseInt( args[i] );
              endPage = startPage;
              break;
            case Main.SOLR:
              i++;
              if( i >= args.length )
              {
                  usage();
              }
              // Any value other than "yes", in any case, leaves Solr indexing off.
              if (args[i].equalsIgnoreCase("yes")) {
                  runSolr = true;
              }
              break;
            case Main.IMAGES:
              i++;
              if( i >= args.length )
              {
                  usage();
              }
              // The value after -images is consumed but not examined, so the option alone turns
              // image export off.
              ignoreImages = true;
              break;
            case Main.DPI:
              i++;
              if( i >= args.length )
              {
                  usage();
              }
              dpi = Integer.parseInt( args[i]);
              break;
            default:
              if( pdfFile == null )
              {
                  pdfFile = args[i];
              }
              break;
          }
        }

        if (dpi == 0) {
            dpi = 96;
        }

        if( pdfFile == null )
        {
            usage();
        }

        PDDocument document = null;
        try
        {
            File file = new File(pdfFile);
            document = PDDocument.load( file );


            PDDocumentInformation info = document.getDocumentInformation();
            // With -page 50 on a 10-page file, endPage becomes 10, the page loop never runs, and
            // the metadata reports 0 pages.
            endPage = Math.min( endPage, document.getNumberOfPages());
            List<CustomJSON> pages = new ArrayList<CustomJSON>();

            JsonArray documentFiles = new JsonArray();

            // Declared outside the page loop, so the contents and figure-list state set by an H1
            // carries over into later pages.
            boolean toc = false;
            boolean toi = false;
            // Page indices are 0-based, so -page 3 runs only index 2.
            for( int pageNumber = startPage - 1; pageNumber < endPage; pageNumber++ )
            {
                PDPage pdfPage = document.getPage( pageNumber );
                // The page's links are collected into a fresh static list, replacing any left from
                // the previous page, and the previous page's images are dropped.
                externalLinks = new LinkedList<String>();
                images.clear();


                // counter is the number of the next img placeholder that a Figure token will fill.
                // jsonImg numbers the placeholders as "Figure N" captions create them. imageIndex
                // is shared by XObject images and InlineShape diagrams, so their keys form one
                // sequence.
                int counter = 0;
                int jsonImg = 0;
                int imageIndex = 0;

                // Getting links from page
                getAnnotationLinks(pdfPage.getAnnotations());
                //Fonts on the page
                pageFonts = getPageFonts(pdfPage);

                // The parsed operand and operator tokens serve two purposes: finding the header
                // image to skip and building the Token runs below.
                PDFStreamParser parser = new PDFStreamParser(document.getPage(pageNumber));

                parser.parse();
                if (!ignoreImages) {
                    PDResources pdResources = pdfPage.getResources();

                    for (COSName c : pdResources.getXObjectNames()) {

                        // The header image name is looked up from the same tokens for every
                        // XObject, and the image with that name is neither saved nor given an
                        // index.
                        if (!c.getName().equals(contentExtractor.getHeaderImageName(parser.getTokens()))) {

                            PDXObject o = pdResources.getXObject(c);
                            if (o instanceof PDImageXObject) {

                                PDImageXObject img = (PDImageXObject) o;
                                // File names combine the per-page image index with the 0-based
                                // page number, e.g. the second image on page index 4 becomes
                                // "im1_4.png". The pixels are always encoded as PNG.
                                String fname = "im" + imageIndex + "_" + pageNumber + ".png";
                                File imageFile = new File("sites/all/modules/docsite/docsite_documentation/images/" + file.getName() + "/" + fname);
                                imageFile.getParentFile().mkdirs();
                                ImageIO.write(img.getImage(), "png", imageFile);
                                // The map key is only "im" plus the index, without the page
                                // number; the map holds only the current page's images, so
                                // Figure tokens only find images registered on the current page.
                                images.put("im" + imageIndex, file.getName() + "/" + fname);

                                imageIndex++;

                            }
                        }
                    }
                }

                PDFTextStripper reader = new PDFTextStripper();
                // PDFTextStripper counts pages from 1, hence the +1 to extract only this page.
                reader.setStartPage(pageNumber + 1);
                reader.setEndPage(pageNumber + 1);
                String pageText = reader.getText(document);
                // Each non-empty page is posted as its own document, with an id of file name and
                // 0-based page, e.g. "manual.pdf/4". The body has the shape {"add":{"doc":{...}}}.
                if (runSolr && !pageText.isEmpty()) {
                    JsonObject solr = new JsonObject();

                    solr.addProperty("id", file.getName() + "/" + pageNumber);
                    solr.addProperty("title", info.getTitle());
                    solr.addProperty("page_i", pageNumber);
                    solr.addProperty("content", pageText);
                    solr.addProperty("file_s", file.getName());


                    JsonObject updateRequest = new JsonObject();
                    JsonObject addJson = new JsonObject();
                    addJson.add("doc", solr);
                    updateRequest.add("add", addJson);

                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    // The endpoint comes from the solr.url system property when it is set,
                    // otherwise from the built-in default.
                    HttpPost post = new HttpPost(System.getProperty("solr.url", "http://search.example:8983/solr/cshp/update/json?wt=json&commit=true"));


                    StringEntity entity = new StringEntity(
                            updateRequest.toString(),
                            "UTF-8");
                    entity.setContentType("application/json");
                    post.setEntity(entity);

                    HttpResponse response = httpClient.execute(post);

                    HttpEntity httpEntity = response.getEntity();
                    // The response body is not read; closing it and the client releases the
                    // connection.
                    httpEntity.getContent().close();
                    httpClient.getConnectionManager().shutdown();
                }
                // The runs below are built from the tokens that removeHF returns. The same list is
                // later passed to isTableCol.
                List<Object> rawTokens = contentExtractor.removeHF(parser.getTokens());
                CustomJSON page = new CustomJSON();
                // Page numbers in the output are 1-based, unlike the index used for image names
                // and Solr ids.
                page.addJSONProperty("page",pageNumber + 1);

                List<Token> tokens = new ArrayList<Token>();
                List<CustomJSON> listObjectItems = new ArrayList<CustomJSON>();
                List<CustomJSON> content = new ArrayList<CustomJSON>();

                List<Token> table = new ArrayList<Token>();
                boolean tableProcess = false;

                // A tokenizer name opens a new Token that records its position. From then on every
                // object, including that name, is appended to the newest Token until the next
                // tokenizer name. Objects before the first tag are dropped.
                for( int rt=0; rt<rawTokens.size(); rt++ )
                {
                    Object obj = rawTokens.get( rt );
                    if( obj instanceof COSName)
                    {
                        COSName name = (COSName)obj;
                        if (tokenizer.contains(name.getName())) {
                            Token tag = new Token();
                            tag.setTag( name.getName());
                            tag.setIndex( rt );
                            tag.addAttribute( obj );
                            tokens.add( tag );
                        }
                    }

                    if( !tokens.isEmpty())
                    {
                        tokens.get( tokens.size() - 1 ).addAttribute( obj );
                    }
                }

                for (int indexToken = 0; indexToken < tokens.size(); indexToken++) {
                    Token t = tokens.get(indexToken);
                    // The content size is taken before this token adds anything, so a table
                    // flushed after the switch is inserted ahead of this token's own output.
                    int contentSize = content.size();


                    switch (t.getTag()) {

                        // Only Figure and InlineShape leave tableProcess unchanged, so a run of
                        // table cells stays open across them. A Figure whose image tag is
                        // registered for this page fills the first img placeholder whose counter
                        // equals counter, drops that counter and advances it. Placeholders are
                        // therefore filled in creation order: the first matching Figure fills
                        // placeholder 0.
                        case "Figure":
                            String tag = t.getImageTag().toLowerCase();
                            if (!tag.isEmpty() && images.containsKey(tag)) {
                                for (CustomJSON j : content) {
                                    if (j.getJSONProperty("tag") != null && j.getJSONPropertyAsString("tag").equals("img") && j.getJSONProperty("counter") != null && j.getJSONPropertyAsInt("counter") == counter) {
                                        j.addJSONProperty("value", images.get(tag));
                                        j.removeJSONProperty("counter");
                                        counter++;
                                        break;
                                    }
                                }
                            }

                            break;
                        case "InlineShape":
                            if (!ignoreImages) {
                                DiagramExtractor diagramExtractor = new DiagramExtractor(dpi);
                                // The diagram is keyed in the same "im" sequence as the XObject
                                // images. After two saved XObjects, the first diagram becomes
                                // "im2".
                                String imageTag = diagramExtractor.extractDiagram(t.getAttributes(), file.getName(), document, pdfPage, pageNumber, imageIndex);
                                images.put("im" + imageIndex, imageTag);
                                imageIndex++;
                            }
                            break;

                        case "Reference":
                            break;
                        // Each LBody becomes an li. The items are closed into a ul when the next
                        // token's tag is in stop, or when this is the page's last token, since
                        // nextTag then stays "P". For LBody, LBody, P, one ul with two items comes
                        // before the P's output.
                        case "LBody":
                            tableProcess = false;
                            t.processText();
                            CustomJSON element = new CustomJSON();
                            element.addJSONProperty("tag", "li");
                            element.addJSONProperty("value", t.getText());
                            listObjectItems.add(element);

                            //Stop list
                            String nextTag = "P";
                            int next = indexToken + 1;
                            if (!tokens.isEmpty() && next < tokens.size()) {
                                nextTag = tokens.get(next).getTag();
                            }

                            if (stop.contains(nextTag)) {
                                CustomJSON list = new CustomJSON();
                                list.addJSONProperty("tag", "ul");
                                list.addJSONProperty("value", listObjectItems);
                                content.add(list);
                                listObjectItems = new ArrayList<CustomJSON>();
                            }


                            break;
                        case "H1":
                        case "H2":
                        case "H3":
                        case "H4":
                        case "H5":
                        case "H6":
                        case "P":

                            if (t.getTag().equals("H1")) {
                                tableProcess = false;
                                // Headings are matched on processDirectText. A heading starting
                                // "Table of Contents" is emitted together with a toc list from
                                // processTocList and marks the page as "toc".
                                if (pattern(t.processDirectText(), "^(Table of Contents).*$")) {
                                    toc = true;
                                    content.add(createJsonObject(t, true));
                                    CustomJSON list = new CustomJSON();
                                    list.addJSONProperty("tag", "toc");
                                    List<CustomJSON> tocList = t.processTocList();
                                    list.addJSONProperty("value", tocList);
                                    content.add(list);

                                    page.addJSONProperty("type", "toc");
                                } else if (pattern(t.processDirectText(), "^(Table of Figures).*$")
                                        || pattern(t.processDirectText(), "^(List of Figures).*$")
                                        || pattern(t.processDirectText(), "^(Feature IDs).*$")) {
                                    toi = true;
                                    toc = false;
                                    content.add(createJsonObject(t, true));
                                    CustomJSON list = new CustomJSON();
                                    list.addJSONProperty("tag", "tof");
                                    List<CustomJSON> tocList = t.processTocList();
                                    list.addJSONProperty("value", tocList);
                                    content.add(list);

                                    page.addJSONProperty("type", "tof");
                                } else {
                                    // Each H1 sets the page type, so the last H1 on the page
                                    // decides it. A page with no H1 gets no type.
                                    page.addJSONProperty("type", "page");
                                    toc = false;
                                    toi = false;
                                    t.processText();
                                    t.cleanUpAttributes();
                                    // The pattern matches only text made of one or more spaces, so
                                    // space-only text is dropped while empty text is still
                                    // emitted.
                                    if (!pattern(t.getText(), " {1,}+")) {
                                        CustomJSON textElement = new CustomJSON();
                                        textElement.addJSONProperty("tag", t.getTag());
                                        textElement.addJSONProperty("value", t.getText());
                                        // addChapter returns an empty string when it supplies no
                                        // chapter, and only H1 and H2 text is passed to it.
                                        String ch = contentExtractor.addChapter(t.getText());
                                        if (!ch.isEmpty()) {
                                            textElement.addJSONProperty("chapter", ch);
                                        }
                                        content.add(textElement);
                                    }
                                }

                            } else {
                                tableProcess = false;
                                t.cleanUpAttributes();
                                t.processText();
                                // NUL followed by an ellipsis marks inline bullets. For
                                // "Intro\0…a\0…b", the text before the first marker becomes the P
                                // "Intro". The part up to and including the last marker splits
                                // into "" and "a", giving the item "•a". The text after the last
                                // marker becomes the P "b". The +2 steps over the two marker
                                // characters.
                                if (t.getText().contains("\0" + "…")) {
                                    CustomJSON startPTagElement = new CustomJSON();
                                    startPTagElement.addJSONProperty("tag", "P");
                                    startPTagElement.addJSONProperty("value", t.getText().substring(0, t.getText().indexOf("\0" + "…")));
                                    content.add(startPTagElement);

                                    String[] liItems = t.getText().substring(t.getText().indexOf("\0" + "…"), t.getText().lastIndexOf("\0" + "…") + 2).split("\0" + "…");

                                    List<CustomJSON> liItemList = new ArrayList<CustomJSON>();
                                    for (String liStr : liItems) {
                                        if (!liStr.trim().isEmpty()) {
                                            CustomJSON liElement = new CustomJSON();
                                            liElement.addJSONProperty("tag", "li");
                                            liElement.addJSONProperty("value", "•" + liStr);
                                            liItemList.add(liElement);
                                        }
                                    }

                                    CustomJSON list = new CustomJSON();
                                    list.addJSONProperty("tag", "ul");
                                    list.addJSONProperty("value", liItemList);
                                    content.add(list);

                                    if (!t.getText().substring(t.getText().lastIndexOf("\0" + "…") + 2).trim().isEmpty()) {
                                        CustomJSON endPTagElement = new CustomJSON();
                                        endPTagElement.addJSONProperty("tag", "P");
                                        endPTagElement.addJSONProperty("value", t.getText().substring(t.getText().lastIndexOf("\0" + "…") + 2));
                                        content.add(endPTagElement);
                                    }

                                } else if (t.getTag().equals("P") && t.isTableCol(rawTokens)) {
                                    table.add(t);
                                    tableProcess = true;
                                } else if (!pattern(t.getText(), " {1,}+")) {
                                    CustomJSON textElement = new CustomJSON();
                                    // A caption such as "Figure 3 Layout" first adds an img
                                    // placeholder numbered by jsonImg, then the caption itself
                                    // with class "desc". A later Figure token fills the
                                    // placeholder.
                                    if (t.getTag().equals("P") && pattern(t.getText(), "^(Figure {1,}\\d{1,}).*$")) {
                                        // This is Figure image
                                        CustomJSON imgElement = new CustomJSON();
                                        imgElement.addJSONProperty("tag", "img");
                                        imgElement.addJSONProperty("counter", jsonImg);
                                        jsonImg++;
                                        content.add(imgElement);
                                        textElement.addJSONProperty("tag", t.getTag());
                                        textElement.addJSONProperty("class", "desc");
                                    } else if (pattern(t.getText(), "^(NOTE:).*$") || pattern(t.getText(), "^(NOTE \\d{1,}:).*$")) {
                                        textElement.addJSONProperty("tag", "note");
                                    } else {
                                        textElement.addJSONProperty("tag", t.getTag());
                                    }
                                    if (t.getTag().equals("H2")) {
                                        String ch = contentExtractor.addChapter(t.getText());
                                        if (!ch.isEmpty()) {
                                            textElement.addJSONProperty("chapter", ch);
                                        }
                                    }
                                    textElement.addJSONProperty("value", t.getText());
                                    content.add(textElement);
                                }
                            }
                            break;
                        default:
                            break;
                    }


                    // Buffered cells are flushed, before the content of the token that ends the
                    // run, or at the last token. A buffer holding only blank text is kept rather
                    // than emitted.
                    if ((!tableProcess && !table.isEmpty()) || indexToken == tokens.size() - 1) {
                        if (!table.isEmpty()) {
                            boolean empty = true;
                            for (Token s : table) {
                                if (!s.getText().trim().equals("")) {
                                    empty = false;
                                    break;
                                }
                            }
                            if (!empty) {
                                TableExtractor tableExtractor = new TableExtractor();
                                List<List<CustomJSON>> tableRows = tableExtractor.processTable(table);

                                CustomJSON list = new CustomJSON();
                                // A table with one row, or with every cell sharing one background
                                // value, is flattened into a "log" of items. For example, a single
                                // row of three cells gives three items. Any other table keeps its
                                // rows.
                                if (tableRows.size() == 1 || tableExtractor.sameBgColor(tableRows)) {
                                    list.addJSONProperty("tag", "log");
                                    List<CustomJSON> divRows = tableExtractor.convertTdToP(tableRows);
                                    list.addJSONProperty("value", divRows);
                                } else {
                                    list.addJSONProperty("tag", "table");
                                    list.addJSONListProperty("value", tableRows);
                                }
                                // The table is inserted at the size recorded before this token, so
                                // it comes before the output of the token that ended the run.
                                content.add(contentSize, list);
                                table = new ArrayList<Token>();
                            }
                        }
                    }
                }

                DiagramExtractor diagramExtractor = new DiagramExtractor(dpi);
                // Runs once every token of the page is processed, with this page's image map and
                // content.
                diagramExtractor.removeDiagramImgCounter(images, content);

                page.addJSONProperty("content",content);
                pages.add(page);
            }

            CustomJSON response = new CustomJSON();
            response.addJSONProperty("metadata",createMetadata(startPage, endPage, info));
            response.addJSONProperty("chapters", contentExtractor.getChaptersFromContent());
            response.addJSONProperty("pages",pages);



            // The PrintStream writes UTF-8 with auto-flush, so non-ASCII text in the JSON keeps
            // its encoding.
            new PrintStream(System.out, true, "UTF-8").println(response.getJSONObjString());
        }
        finally
        {
            // The document is closed even when loading, image writing or the HTTP post throws.
            if( document != null )
            {
                document.close();
            }
        }
    }
    /**
     * Keys are the page's font resource names.
     */
    private static HashMap<String, PDFont> getPageFonts(PDPage pdfPage) throws IOException {
        PDResources resources = pdfPage.getResources();

        HashMap<String, PDFont> result = new HashMap<String, PDFont>();
        for (COSName key : resources.getFontNames()) {
            PDFont font = resources.getFont(key);
            result.put(key.getName(),font);
        }

        return result;

    }
    /**
     * Only link annotations with URI actions add entries to externalLinks, so it must be reset
     * before the call. GoTo actions with XYZ destinations are cast, but nothing is recorded for
     * them.
     */
    private static void getAnnotationLinks(List<PDAnnotation> annotations) throws IOException {

        for( int i = 0; i < annotations.size(); i++ )
        {
            PDAnnotation annotation = annotations.get( i );
            if( annotation instanceof PDAnnotationLink )
            {
                PDAnnotationLink link = (PDAnnotationLink)annotation;
                PDAction action = link.getAction();
                if( action instanceof PDActionURI )
                {
                    PDActionURI uri = (PDActionURI)action;
                    externalLinks.add(uri.getURI());
                }
                else if( action instanceof PDActionGoTo )
                {
                    PDDestination destination = ((PDActionGoTo)action).getDestination();
                    if( destination instanceof PDPageXYZDestination )
                    {
                        PDPageXYZDestination dd = (PDPageXYZDestination)destination;
                    }
                }

            }
        }
    }
    /**
     * The page count is inclusive, e.g. pages 3 to 3 give 1. The creation date is formatted like
     * "March 5, 2020", and left out when the document has none.
     */
    private static CustomJSON createMetadata(int startPage, int endPage, PDDocumentInformation info) {
        CustomJSON metadata = new CustomJSON();
        metadata.addJSONProperty("title", info.getTitle());
        metadata.addJSONProperty("subject", info.getSubject());
        metadata.addJSONProperty("author", info.getAuthor());

        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d, yyyy");
        metadata.addJSONProperty("created",info.getCreationDate() == null ? null : dateFormatter.format(info.getCreationDate().getTime()));
        // The max keeps the count at 0 when a start page beyond the document makes endPage smaller
        // than startPage.
        metadata.addJSONProperty("pages",Math.max(0, endPage - startPage + 1));
        return metadata;
    }
    /**
     * directText chooses processDirectText over the processed text that getText returns.
     */
    private static CustomJSON createJsonObject(Token token, boolean directText) {
        CustomJSON element = new CustomJSON();
        element.addJSONProperty("tag", token.getTag());
        if (directText) {
            element.addJSONProperty("value", token.processDirectText());
        } else {
            element.addJSONProperty("value", token.getText());
        }
        return element;
    }
    /**
     * The pattern is compiled on each call and must match the whole text, not just a part of it.
     */
    private static boolean pattern(String text, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        return m.matches();
    }
    /**
     * Prints to standard error and exits with status 1, so it never returns to its caller.
     */
    private static void usage()
    {
        String message = "Usage: java -jar texthunter.jar [options] <inputfile>\n\nOptions:\n" +
                "  -page <number>                   : The only page to extract (1-based)\n" +
                "  -dpi <int>                       : The DPI of the output image\n" +
                "  <inputfile>                      : The PDF document to use\n";
        System.err.println( message );
        System.exit( 1 );
    }
}
