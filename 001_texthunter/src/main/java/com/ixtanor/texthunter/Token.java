/*
 * Holds the content-stream objects of one structure tag, such as P or H1, and derives text from
 * them. Main creates a token per tag and then calls processText, processDirectText, isTableCol,
 * getImageTag or processTocList on it. processText splits the objects again at nested tag names
 * like Span and Link and appends their strings to text, wrapping each Link in marker strings
 * around an anchor that takes the next target from Main.externalLinks. Text only grows, so each
 * gathering call adds to what earlier calls left.
 */
package com.ixtanor.texthunter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;

public class Token {

    private String tag;
    /**
     * Raw objects in stream order: tag names, operands such as strings, numbers, arrays and
     * dictionaries, and operators.
     */
    private List<Object> attributes = new ArrayList<Object>();
    /**
     * Starts empty and is only appended to by processText and tableText, so calling either one
     * twice repeats the text.
     */
    private String text = "";
    /**
     * Nested tag names used by tokenizeAttributes; filled only by the no-argument constructor.
     */
    private ArrayList<String> tokenizer = new ArrayList<String>();
    private boolean tableCol = false;
    /**
     * Stays 0 unless isTableCol finds a filled rectangle with a numeric y.
     */
    private float y = 0f;



    public Token() {
        tokenizer.add("H1");
        tokenizer.add("H2");
        tokenizer.add("H3");
        tokenizer.add("H4");
        tokenizer.add("H5");
        tokenizer.add("LBody");
        tokenizer.add("P");
        tokenizer.add("Link");
        tokenizer.add("Span");
        tokenizer.add("Reference");
    }

    /**
     * Leaves the nested tag list empty, so tokens built this way do not split their objects any
     * further; tokenizeAttributes uses it for the parts of a token.
     */
    public Token(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean getTableCol() {
        return tableCol;
    }

    public void setTableCol(boolean col) {
        tableCol = col;
    }

    /**
     * A paragraph counts as a table cell when it contains a filled rectangle
     * ("re" followed by "f"); the rectangle's y coordinate is kept.
     */
    public boolean isTableCol() {

        List<Object> tokens = getAttributes();

        // Operands come before their operator, so a cell rectangle reads x y w h re f; the first
        // such rectangle decides, and later ones are not read.
        for(int i=0; i<tokens.size(); i++) {

            Object obj = tokens.get(i);
            if (obj instanceof Operator) {
                Operator op = (Operator) obj;
                if (op.getName().equals("re")) {
                    Object nextObj = tokens.get(i+1);
                    if (nextObj instanceof Operator) {
                        if (((Operator)nextObj).getName().equals("f")) {
                            tableCol = true;
                            // Takes the third operand before "re", which for x y w h is y, whether
                            // it is written as a float or as a whole number.
                            Object yOperand = tokens.get(i-3);
                            if(yOperand instanceof COSNumber) {
                                COSNumber yNumber = (COSNumber)yOperand;
                                setY(yNumber.floatValue());
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Returns the field, so once it is true from an earlier call or from setTableCol it stays
        // true.
        return tableCol;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void addAttribute(Object attribute) {
        attributes.add(attribute);
    }

    public List<Object> getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    /**
     * Joins the string operands of Tj and the strings inside TJ arrays up to the first EMC,
     * without changing text; numbers in a TJ array are skipped, so [(Table) -250 (of)] gives
     * "Tableof".
     */
    public String processDirectText() {
        String result = "";


        for(int i=0; i<attributes.size(); i++) {
            Object obj = attributes.get(i);
            if( obj instanceof COSArray ) {
                COSArray array = (COSArray)obj;
                for(int k=0; k<array.size(); k++) {
                    Object textToken = array.get(k);
                    if (textToken instanceof COSString) {
                        COSString lex = (COSString)textToken;
                        result += lex.getString();
                    }
                }
            }
            else if( obj instanceof COSString ) {
                COSString str = (COSString)obj;
                result += str.getString();
            }
            else if( obj instanceof Operator ) {
                Operator op = (Operator)obj;
                if( op.getName().equals("EMC")) {
                    break;
                }
            }
        }
        return result;

    }


    /**
     * Gathers the same strings as processDirectText across all objects, ignoring EMC, and appends
     * them to text instead of returning them.
     */
    public void tableText() {

        for(int i=0; i<attributes.size(); i++) {
            Object obj = attributes.get(i);
            if( obj instanceof COSArray ) {
                COSArray array = (COSArray)obj;
                for(int k=0; k<array.size(); k++) {
                    Object textToken = array.get(k);
                    if (textToken instanceof COSString) {
                        COSString lex = (COSString)textToken;
                        text += lex.getString();
                    }
                }
            }
            else if( obj instanceof COSString ) {
                COSString str = (COSString)obj;
                text += str.getString();
            }
        }
    }


    /**
     * Returns the first tag name that starts with Im (case-sensitive), e.g. Im3 from /Im3 Do, or
     * an empty string when there is none.
     */
    public String getImageTag() {

        String tag = "";
        for(int i=0; i<attributes.size(); i++) {
            Object obj = attributes.get(i);
            if( obj instanceof COSName) {
                COSName name = (COSName)obj;
                if (pattern(name.getName(),"^(Im).*$")) {
                    tag = name.getName();
                    break;
                }
            }
        }

        return tag;
    }

    private boolean pattern(String text, String pattern) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);

        return m.matches();
    }

    public JsonArray processTocList() {

        JsonArray array = new JsonArray();
        List<Token> listTokens = new ArrayList<Token>();


        // Splits the objects at each Reference name into entry tokens, each holding the name and
        // the objects up to the next Reference; objects before the first one are dropped.
        for(int i = 0; i < attributes.size(); i++) {
            Object obj = attributes.get(i);
            if( obj instanceof COSName) {
                COSName name = (COSName)obj;
                if( name.getName().equals("Reference") ) {
                    Token tag = new Token();
                    tag.setTag(name.getName());

                    listTokens.add(tag);
                }
            }

            int index = 0;
            if( listTokens.size() > 0 )
                index = listTokens.size()-1;

            if( !listTokens.isEmpty() ) {
                listTokens.get(index).addAttribute(obj);
            }
        }

        for(int i=0; i<listTokens.size(); i++) {
            Token token = listTokens.get(i);
            // Entry tokens come from the no-argument constructor, so processText can split Link
            // and Span parts inside an entry.
            token.processText();
            JsonObject element = new JsonObject();
            element.addProperty("tag", "item");

            // Takes the number at the end of an entry, with or without trailing spaces, e.g.
            // "Intro .... 12" gives 12; without a number the page stays -1.
            Pattern lastIntPattern = Pattern.compile("[^0-9]+([0-9]+) *$");
            String input = token.getText();
            Matcher matcher = lastIntPattern.matcher(input);
            int lastNumberInt = -1;
            if (matcher.find())
            {
                String someNumberStr = matcher.group(1);
                lastNumberInt = Integer.parseInt(someNumberStr);
            }

            // Removes a run of two or more dots together with the page number after it, keeping
            // the space before the dots, so "Intro .... 12" gives the value "Intro " with page 12.
            String title = token.getText().replaceAll("\\.\\.+ {0,}\\d{1,}", "");
            element.addProperty("value", title);

            element.addProperty("page", lastNumberInt);
            array.add(element);
        }
        return array;
    }

    /**
     * Splits the objects at each nested tag name from the constructor's list, each part keeping
     * its name and the objects up to the next one; objects before the first listed name are
     * dropped.
     */
    private List<Token> tokenizeAttributes() {
        List<Token> tokens = new ArrayList<Token>();
        for (Object obj : attributes) {
            if (obj instanceof COSName) {
                COSName name = (COSName) obj;
                if( tokenizer.contains(name.getName()) ) {
                    tokens.add(new Token(name.getName()));
                }
            }
            if( !tokens.isEmpty() ) {
                tokens.get(tokens.size()-1).addAttribute(obj);
            }
        }
        return tokens;
    }



    /**
     * Appends the text of each part in order; requires Main.externalLinks to be set, as Main does
     * for each page before any token is processed.
     */
    public void processText() {
        List<Token> tokens = tokenizeAttributes();
        JsonObject anchor;
        for(Token t : tokens) {
            switch (t.getTag()) {
                case "Link":
                    String link = "";
                    // Link parts take targets in order from the front of the page's list; once the
                    // list is empty the link is an empty string.
                    if (!Main.externalLinks.isEmpty())
                        link = Main.externalLinks.removeFirst();
                    anchor = new JsonObject();
                    anchor.addProperty("tag", "a");
                    anchor.addProperty("link", link);
                    anchor.addProperty("class", "external");

                    // the link is embedded in the text between marker strings
                    text += "|sSs|" + anchor + "|mMm|" + extractText(t) + "|eEe|";
                    break;

                default:
                    text += extractText(t);
                    break;
            }
        }
    }

    /**
     * Reads the given token's objects, joining Tj strings and TJ array strings in order without
     * stopping at EMC.
     */
    private String extractText(Token t) {
        String result = "";

        for(int i=0; i<t.attributes.size(); i++) {
            Object obj = t.attributes.get(i);
            if( obj instanceof COSArray ) {
                COSArray array = (COSArray)obj;
                for(int k=0; k<array.size(); k++) {
                    Object textToken = array.get(k);
                    if (textToken instanceof COSString) {
                        COSString lex = (COSString)textToken;
                        result += lex.getString();
                    }
                }
            }
            else if( obj instanceof COSString ) {
                COSString str = (COSString)obj;
                result += str.getString();
            }
        }
        return result;
    }

}
