/*
 * Reads a PDF with PDFBox and prints its tagged content as one JSON object made of metadata and a
 * content array for each page. For each page in range it first collects URI link targets into the
 * shared static externalLinks list. It then writes the page's image XObjects as PNG files and,
 * unless disabled, posts the page text to a Solr update endpoint. Next it parses the content
 * stream, drops artifacts and splits the rest at structure tag names into Token objects, which are
 * walked in order and mapped to headings, paragraphs, notes, lists, tables, figure placeholders
 * and table-of-contents entries. Token.processText reads externalLinks, so each page's links must
 * be collected before its tokens are processed.
 */
package com.ixtanor.texthunter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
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
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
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

/**
 * This is the main program.
 * <p>
 * It takes a PDF and prints its content as JSON.  use -page <pagenumber>
 * to extract just one page.
 */
public class Main {
    private static final String PAGE = "-page";
    private static final String SOLR = "-solr";
    /**
     * Link targets of the current page in annotation order; replaced for every page and consumed
     * from the front by Token.processText, one per Link tag.
     */
    public static LinkedList<String> externalLinks;

    /**
     * The main program.
     *
     * @param args the command line arguments
     * @throws IOException if there is an error reading the file
     */
    public static void main(String[] args) throws IOException {
        String pdfFile = null;
        int startPage = 1;
        // Open-ended until it is clipped to the page count after loading, so without -page every
        // page is processed.
        int endPage = Integer.MAX_VALUE;
        boolean runSolr = true;

        // Tags that close an open bulleted list when they are the tag right after an LBody token.
        ArrayList<String> stop = new ArrayList<String>();
        stop.add("P");
        stop.add("H1");
        stop.add("H2");
        stop.add("H3");
        stop.add("H4");
        stop.add("H5");

        // Marked-content tag names that start a new Token when they appear in the page content
        // stream.
        ArrayList<String> tokenizer = new ArrayList<String>();
        tokenizer.add("P");
        tokenizer.add("H1");
        tokenizer.add("H2");
        tokenizer.add("H3");
        tokenizer.add("H4");
        tokenizer.add("H5");
        tokenizer.add("LBody");
        tokenizer.add("Figure");


        // Maps lowercased image resource names to paths relative to the images directory; filled
        // page by page and never cleared, so a Figure tag can find an image stored on an earlier
        // page.
        HashMap<String,String> images = new HashMap<String,String>();


        for( int i=0; i<args.length; i++ ) {
            switch (args[i]) {
                case PAGE:
                    // -page takes the next argument as a 1-based page number for both ends of the
                    // range; a missing value exits through usage, and a non-number throws
                    // NumberFormatException.
                    i++;
                    if (i >= args.length) {
                        usage();
                    }
                    startPage = Integer.parseInt(args[i]);
                    endPage = Integer.parseInt(args[i]);
                    break;
                // -solr disables posting the pages to the Solr collection
                case SOLR:
                    // -solr also consumes the argument after it, exiting through usage if none
                    // follows.
                    i++;
                    if (i >= args.length) {
                        usage();
                    }
                    runSolr = false;
                    break;
                default:
                    // Only the first non-option argument is kept as the file; later ones are
                    // ignored.
                    if (pdfFile == null) {
                        pdfFile = args[i];
                    }
                    break;
            }

        }

        // usage exits the JVM with status 1, so the code below always has a file name.
        if( pdfFile == null ) {
            usage();
        }

        PDDocument document = null;
        try {
            File file = new File(pdfFile);
            // A file that cannot be read or parsed throws IOException out of main; the finally
            // block still closes whatever was opened.
            document = PDDocument.load(file);

            PDDocumentInformation info = document.getDocumentInformation();
            // E.g. -page 5 on a 3-page document gives startPage 5 and endPage 3, so the page loop
            // runs zero times.
            endPage = Math.min(endPage, document.getNumberOfPages());

            JsonArray pages = new JsonArray();
            boolean toc = false;
            boolean toi = false;

            // pageNumber is zero-based; -page 2 runs the body once with pageNumber 1, the index
            // also used in image file names and the Solr id.
            for (int pageNumber = startPage-1; pageNumber < endPage; pageNumber++) {




                PDPage pdfPage = document.getPage(pageNumber);


                List<PDAnnotation> annotations = pdfPage.getAnnotations();

                // A fresh list per page, so targets left unused on one page never reach the next.
                externalLinks = new LinkedList<String>();
                // Number of the next figure placeholder to fill on this page; each Figure tag
                // whose image is known fills the counter-th img entry and advances it.
                int counter = 1;
                for( int i=0; i<annotations.size(); i++ ) {
                    PDAnnotation annotation = annotations.get(i);

                    // Only link annotations with a URI action add a target; GoTo actions with an
                    // XYZ destination are recognized but record nothing.
                    if (annotation instanceof PDAnnotationLink) {
                        PDAnnotationLink link = (PDAnnotationLink) annotation;
                        PDAction action = link.getAction();
                        if (action instanceof PDActionURI) {
                            PDActionURI uri = (PDActionURI) action;
                            externalLinks.add(uri.getURI());
                        } else if (action instanceof PDActionGoTo) {
                            PDDestination destination = ((PDActionGoTo) action).getDestination();
                            if (destination instanceof PDPageXYZDestination) {
                                PDPageXYZDestination dd = (PDPageXYZDestination) destination;
                            }
                        }
                }
                }


                PDResources pdResources = pdfPage.getResources();
                // Counts only image XObjects, so form XObjects take no number; e.g. the second
                // image on the first page becomes im1_0.png.
                int imageIndex=0;
                // Images are numbered per page from zero for their file names and keyed by their
                // resource name, so a name used again on a later page replaces the earlier entry.
                for (COSName c : pdResources.getXObjectNames()) {
                    PDXObject o = pdResources.getXObject(c);
                    if (o instanceof PDImageXObject){
                        PDImageXObject img = (PDImageXObject)o;
                        String fname   = "im"+imageIndex+"_"+pageNumber+".png";
                        File imageFile = new File("images/"+file.getName()+"/" + fname);
                        // mkdirs is called on the image path itself, so the file name also becomes
                        // an empty directory, which ImageIO.write deletes before writing the file.
                        imageFile.mkdirs();
                        ImageIO.write(img.getImage(),"png", imageFile);
                        // The key is the lowercased XObject name that the "Figure" case looks up.
                        images.put(c.getName().toLowerCase(),file.getName()+"/" + fname);
                        imageIndex++;
                    }
                }


                // A fresh stripper limited to this one page, whose start and end pages are
                // 1-based, gives the plain text that is sent to Solr.
                PDFTextStripper reader = new PDFTextStripper();
                reader.setStartPage(pageNumber + 1);
                reader.setEndPage(pageNumber + 1);
                String pageText = reader.getText(document);
                // Pages with empty text are not posted; each posted page becomes a body of the
                // form {"add":{"doc":{...}}}.
                if (runSolr && !pageText.isEmpty()) {
                    JsonObject solr = new JsonObject();
                    // The id joins the file name and the zero-based index, so page 3 of report.pdf
                    // gets report.pdf/2, and page_i holds 2 while the output page field holds 3.
                    solr.addProperty("id",file.getName()+"/"+pageNumber);
                    solr.addProperty("title", info.getTitle());
                    solr.addProperty("page_i", pageNumber);
                    solr.addProperty("content", pageText);

                    solr.addProperty("file_s", file.getName());

                    JsonObject updateRequest = new JsonObject();
                    JsonObject addJson = new JsonObject();
                    addJson.add("doc", solr);
                    updateRequest.add("add",addJson);


                    // A new client per page; the endpoint comes from the solr.url system property
                    // with a built-in default, and a failed request throws IOException out of
                    // main.
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(System.getProperty("solr.url", "http://solr.example:8983/solr/collection/update/json?wt=json&commit=true"));
                    StringEntity entity = new StringEntity(updateRequest.toString(), "UTF-8");
                    entity.setContentType("application/json");
                    post.setEntity(entity);

                    HttpResponse response = httpClient.execute(post);
                    HttpEntity httpEntity = response.getEntity();
                    // Closing the response stream and shutting down the connection manager
                    // releases the connection before the next page creates another client.
                    httpEntity.getContent().close();
                    httpClient.getConnectionManager().shutdown();
                }



                // The parser's token list holds operands before their operator, e.g. /P <<...>>
                // BDC; parse must run before getTokens returns anything.
                PDFStreamParser parser = new PDFStreamParser(document.getPage(pageNumber));
                parser.parse();

                List<Object> rawTokens = removeHF(parser.getTokens());


                JsonObject page = new JsonObject();

                page.addProperty("page", pageNumber + 1);


                JsonArray listObjectItems = new JsonArray();
                JsonArray content = new JsonArray();


                // Each listed tag name opens a new token that collects it and every later object
                // up to the next listed name, so nested Span or Link names stay inside the
                // enclosing token; objects before the first listed name belong to no token.
                List<Token> tokens = new ArrayList<Token>();
                for (Object obj : rawTokens) {

                    if (obj instanceof COSName) {
                        COSName name = (COSName) obj;
                        if( tokenizer.contains(name.getName()) ) {
                            Token tag = new Token();
                            tag.setTag(name.getName());
                            tag.addAttribute(obj);

                            tokens.add(tag);
                        }
                    }
                    if( !tokens.isEmpty() ) {
                        tokens.get(tokens.size()-1).addAttribute(obj);
                    }

                }


                // Table cells stay buffered until a non-cell token or the end of the page;
                // tableProcess is true only right after a cell was buffered.
                List<Token> table = new ArrayList<Token>();
                boolean tableProcess = false;
                JsonObject list;


                for(int indexToken = 0; indexToken < tokens.size(); indexToken++) {
                    Token t = tokens.get(indexToken);
                    JsonObject element;
                    // Content size before this token adds anything; a finished table is inserted
                    // at this index so it comes before the token's own output.
                    int contentSize = content.size();

                    switch(t.getTag()) {
                        case "H1":
                        case "H2":
                        case "H3":
                        case "H4":
                        case "H5":
                        case "P":

                            if( t.getTag().equals("H1") ) {
                                tableProcess = false;
                                // The heading is tested on its raw strings up to the first EMC;
                                // matches() needs the whole text to start with the phrase, and the
                                // token's text is not processed in this branch.
                                if( pattern(t.processDirectText(),"^(Table of Contents).*$") ) {
                                    toc = true;
                                    content.add(createJsonObject(t,true));
                                    JsonObject tocElement = new JsonObject();
                                    tocElement.addProperty("tag","toc");
                                    JsonArray tocList = t.processTocList();
                                    tocElement.add("value",tocList);

                                    content.add(tocElement);
                                    // The page type comes from the last H1 on the page and stays
                                    // unset on a page without one.
                                    page.addProperty("type","toc");
                                }
                                else if( pattern(t.processDirectText(),"^(Table of Figures).*$") ) {
                                    toi = true;
                                    content.add(createJsonObject(t,true));
                                    JsonObject tocElement = new JsonObject();
                                    tocElement.addProperty("tag","tof");
                                    JsonArray tocList = t.processTocList();
                                    tocElement.add("value",tocList);

                                    content.add(tocElement);
                                    page.addProperty("type","tof");
                                }
                                else {
                                    page.addProperty("type","page");
                                    toc = false;
                                    toi = false;
                                    t.processText();

                                    // Text made only of spaces is left out; an empty text does not
                                    // match and is still emitted.
                                    if (!pattern(t.getText(), " {1,}+")) {
                                        element = new JsonObject();
                                        element.addProperty("tag", t.getTag());
                                        element.addProperty("value", t.getText());
                                        content.add(element);

                                    }
                                }
                            }
                            else {

                                tableProcess = false;
                                t.processText();

                                // Global table processing
                                if( t.getTag().equals("P") && t.isTableCol() ) {
                                    table.add(t);
                                    tableProcess = true;
                                }
                                else{
                                    if (!pattern(t.getText(), " {1,}+")) {
                                        element = new JsonObject();
                                        // A caption such as "Figure 3: Layout" first adds an empty
                                        // img placeholder for a later Figure tag to fill, then the
                                        // caption itself with class desc.
                                        if (t.getTag().equals("P") && (pattern(t.getText(), "^(Figure {1,}\\d{1,}).*$"))) {
                                            JsonObject imgElement = new JsonObject();
                                            imgElement.addProperty("tag", "img");
                                            content.add(imgElement);
                                            element.addProperty("tag", t.getTag());
                                            element.addProperty("class", "desc");
                                        }
                                        else if (pattern(t.getText(), "^(NOTE:).*$") || pattern(t.getText(), "^(NOTE \\d{1,}:).*$") ) {
                                            element.addProperty("tag", "note");
                                        }else
                                            element.addProperty("tag", t.getTag());

                                        element.addProperty("value", t.getText());

                                        content.add(element);
                                    }
                                }
                            }
                            break;

                        // Items gather in listObjectItems across LBody tokens; Figure tokens in
                        // between do not close the list.
                        case "LBody":
                            tableProcess = false;
                            t.processText();
                            element = new JsonObject();
                            element.addProperty("tag", "li");
                            element.addProperty("value", t.getText());

                            listObjectItems.add(element);

                            // With no following token nextTag stays P, so a list ending the page
                            // is still closed; e.g. LBody, LBody, P gives one ul with two li
                            // before the P.
                            String nextTag = "P";
                            int next = indexToken+1;
                            if( !tokens.isEmpty() ) {
                                if ( next < tokens.size()) {
                                    nextTag = tokens.get(next).getTag();
                                }
                            }

                            // close the list when the next token starts a new block
                            if (stop.contains(nextTag)) {
                                list = new JsonObject();
                                list.addProperty("tag", "ul");
                                list.add("value", listObjectItems);
                                content.add(list);
                                listObjectItems = new JsonArray();
                            }
                            break;


                        case "Figure":
                            // getImageTag gives the first name starting with Im, such as Im3,
                            // lowercased to match the keys stored from the page resources; an
                            // empty tag or unknown name fills nothing.
                            String tag = t.getImageTag().toLowerCase();
                            if( !tag.isEmpty() && images.containsKey(tag) ) {
                                // fill the next image placeholder that has no value yet
                                int jsonImg = 1;
                                for(JsonElement item : content) {
                                    if( item instanceof JsonObject) {
                                        JsonObject entry = (JsonObject)item;

                                        if (entry.get("tag").getAsString().equals("img")) {
                                            // Only the counter-th img placeholder is filled; if
                                            // the caption that creates it has not been seen yet,
                                            // nothing is filled and counter stays the same.
                                            if (jsonImg == counter) {
                                                entry.addProperty("value", images.get(tag));
                                                counter++;
                                                break;
                                            }
                                            jsonImg++;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // A table is emitted once a non-table token follows it, before that token's own
                    // content, or at the last token of the page; tables made only of blank cells
                    // stay in the buffer and join the next one.
                    if( ( (!tableProcess && !table.isEmpty()) || indexToken == tokens.size()-1 ) && !table.isEmpty() ) {
                        boolean empty = true;
                        for(Token s : table) {
                            if (!s.getText().trim().equals("")) {
                                empty = false;
                                break;
                            }
                        }
                        if( !empty ) {
                            list = new JsonObject();
                            list.addProperty("tag", "table");
                            JsonArray tableRows = processTable(table);
                            list.add("value", tableRows);
                            // asList returns a view backed by the array, so the insertion changes
                            // content itself.
                            content.asList().add(contentSize, list);

                            // The buffer is reset only after a table was emitted.
                            table = new ArrayList<Token>();
                        }
                    }

                }


                // The page is added even when its content array is empty.
                page.add("content",content);
                pages.add(page);
            }

            // The output has the shape {"metadata":{title,subject,pages},"pages":[...]}.
            JsonObject response = new JsonObject();
            JsonObject metadata = new JsonObject();
            metadata.addProperty("title", info.getTitle());
            metadata.addProperty("subject", info.getSubject());

            // Counts the requested range, or 0 past the last page; the default start of 1 and end
            // clipped to the page count give the page count of the document.
            int pageCount = Math.max(0, endPage - startPage + 1);
            metadata.addProperty("pages", pageCount);

            response.add("metadata", metadata);
            response.add("pages", pages);

            GsonBuilder builder = new GsonBuilder();
            // Without HTML escaping, characters such as < and = in the text stay literal instead
            // of becoming unicode escapes.
            builder.disableHtmlEscaping();
            Gson gson = builder.create();
            // UTF-8 with auto flush, so non-ASCII text prints the same whatever the platform
            // encoding is.
            PrintStream out = new PrintStream(System.out, true, "UTF-8");
            out.println(gson.toJson(response));


        } finally {
            // Runs on success and on any exception, closing the loaded document.
            if( document != null ) {
                document.close();
            }
        }

    }

    /**
     * Builds a {tag, value} object, taking the value from the raw strings up to the first EMC when
     * directText is set, or else from the text gathered by processText.
     */
    private static JsonObject createJsonObject(Token token, boolean directText) {
        JsonObject element = new JsonObject();

        element.addProperty("tag", token.getTag());
        if( directText )
            element.addProperty("value", token.processDirectText());
        else
            element.addProperty("value", token.getText());

        return element;
    }

    /**
     * Groups buffered cells into rows by y: a cell within 10 units of the current row's first cell
     * joins that row, and any other cell starts a new one. E.g. y values 100, 105, 112 and 130
     * give rows [100,105], [112] and [130], since 112 lies outside 90 to 110 and 130 outside 102
     * to 122.
     */
    private static JsonArray processTable(List<Token> list) {
        JsonArray rows = new JsonArray();

        // The starting range NaN matches no y, so the first cell always starts a row.
        float lowerRange = Float.NaN, upperRange = Float.NaN;
        JsonArray row = new JsonArray();
        for(Token t : list) {
            float colY = t.getY();
            if( colY >= lowerRange && colY <= upperRange) {
                JsonObject td = new JsonObject();
                td.addProperty("tag", "td");
                td.addProperty("value", t.getText());
                row.add(td);
            }
            else {
                lowerRange = colY - 10;
                upperRange = colY + 10;
                row = new JsonArray();

                rows.add(row);

                JsonObject td = new JsonObject();
                td.addProperty("tag", "td");
                td.addProperty("value", t.getText());
                row.add(td);

            }
        }
        return rows;
    }

    /**
     * Matches the whole text rather than a substring, and compiles the expression on every call.
     */
    private static boolean pattern(String text, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * Drops the tokens of marked "Artifact" content (such as headers and footers)
     * up to the closing EMC operator.
     */
    private static List<Object> removeHF(List<Object> rawTokens) {
        // Skipping starts at the Artifact name, which comes before its BMC or BDC operator, and
        // ends after the first EMC that follows, which is dropped as well; e.g. /Artifact BMC
        // (header) Tj EMC (body) Tj keeps only (body) Tj.
        List<Object> tokens = new ArrayList<Object>();
        boolean active = false;
        for (Object obj : rawTokens) {
            if (obj instanceof COSName) {
                COSName name = (COSName) obj;
                if (name.getName().equals("Artifact")) {
                    active = true;
                }
            }
            if (!active) {
                tokens.add(obj);
            }
            if (obj instanceof Operator) {
                Operator op = (Operator) obj;
                if (op.getName().equals("EMC")) {
                    active = false;
                }
            }
        }
        return tokens;
    }

    /**
     * This will print out a message telling how to use this program.
     */
    private static void usage() {
        // Exits the JVM with status 1, so callers never continue past it.
        String message = "Usage: java -jar texthunter.jar [options] <inputfile>\n\n"
                + "Options:\n"
                + "  -page <number>                   : The only page to extract (1-based)\n"
                + "  <inputfile>                      : The PDF document to use\n";
        System.err.println(message);
        System.exit(1);
    }
}
