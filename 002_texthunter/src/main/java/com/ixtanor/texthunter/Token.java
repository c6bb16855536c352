package com.ixtanor.texthunter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class Token {
	private String tag;
	private List <Object> attributes = new ArrayList <Object>();
	private String text = "";
	private ArrayList <String> tokenizer = new ArrayList<String>();
	private boolean tableCol = false;
	private float y = 0.0F;
	private float color = -1F;
	private int index;
	private Rectangle bounds = new Rectangle(0,0,-1,-1);
	private Rectangle parentBounds = new Rectangle(0,0,-1,-1);
	private static Rectangle cacheBounds = new Rectangle(0,0,-1,-1);
	
	public Token(){
		// supported structured tags
		tokenizer.add("H1");
		tokenizer.add("H2");
		tokenizer.add("H3");
		tokenizer.add("H4");
		tokenizer.add("H5");
		tokenizer.add("H6");
		tokenizer.add("LBody");
		tokenizer.add("P");
		tokenizer.add("Link");
		tokenizer.add("Span");
		tokenizer.add("Reference");
	}
	
	public Token(String tag){
		this.tag = tag;
	}
	
	/**
	 * Get structured tag
	 * @return Structure tag
	 */
	public String getTag(){
		return this.tag;
	}
	
	
	/**
	 * Set token tag
	 * @param tag Token tag
	 */
	public void setTag(String tag){
		this.tag = tag;
	}
	
	
	/**
	 * Set token index position in the operator list
	 * @param index Index
	 */
	public void setIndex(int index){
		this.index = index;
	}
	
	 /**
	  * Get this token index
	  * @return Index position
	  */
	public int getIndex(){
		return this.index;
	}
	
	/**
	 * Check whether is a table column
	 * @return Is a table column
	 */
	public boolean getTableCol(){
		return this.tableCol;
	}
	
	/**
	 * Set whether the token represent a table column
	 * @param col Is a table column
	 */
	public void setTableCol(boolean col){
		this.tableCol = col;
	}
	
	public Rectangle getBounds(){
		return this.bounds;
	}
	
	public void setBounds(Rectangle bounds){
		this.bounds = bounds;
	}
	
	public Rectangle getParentBounds(){
		return this.parentBounds;
	}
	
	public void setParentBounds(Rectangle bounds){
		this.parentBounds = bounds;
	}
	
	public int getCoordPoint(Object obj) {
		int value = 0;
		if (obj instanceof COSFloat){
			COSFloat floatObj = (COSFloat) obj;
			value = floatObj.intValue();
		}else if (obj instanceof COSInteger) {
			COSInteger intObj = (COSInteger) obj;
			value = intObj.intValue();	
		}
		return value;
	}
	
	/**
	 * Keep the attributes up to and including the first EMC operator
	 */
	public void cleanUpAttributes() {
		List<Object> tokens = this.getAttributes();
		List<Object> cleanedTokens = new ArrayList<Object>();
		
		int bdcCounter = 0;
		int emcCounter = 0;
		
		for (int i = 0; i < tokens.size(); i++) {
			Object obj = tokens.get(i);
			
			cleanedTokens.add(obj);
			
			if (obj instanceof Operator) {
				Operator op = (Operator) obj;
				if (op.getName().equals("BDC")) {
					bdcCounter++;						
				}
				else if (op.getName().equals("EMC")) {
					emcCounter++;
					break;
				}
			}
		}			
		// replace the content with the cleaned tokens
		attributes.clear();
		attributes.addAll(cleanedTokens);
	}
	
	
	/**
	 * Check whether the rectangle is a table column
	 * @param rawTokens List of raw tokens used as cache for data extraction
	 * @return Is a table column
	 */
	public boolean isTableCol(List<Object> rawTokens){
		List <Object> tokens = this.getAttributes();
		for (int i=0; i < tokens.size(); i ++){
			Object obj = tokens.get(i);
			if (obj instanceof Operator){
				Operator op = (Operator) obj;
				if (op.getName().equals("re")){
					obj = tokens.get(i+1);
					if (obj instanceof Operator){
						if (((Operator) obj).getName().equals("f") || ((Operator) obj).getName().equals("f*")){
							this.setTableCol(true);	
							obj = tokens.get(i-3);
							if (obj instanceof COSNumber){
								COSNumber yNumber = (COSNumber) obj;
								this.setY(yNumber.floatValue());
							}
							this.setBounds(new Rectangle(getCoordPoint(tokens.get(i-4)),getCoordPoint(tokens.get(i-3)),getCoordPoint(tokens.get(i-2)),getCoordPoint(tokens.get(i-1))));
							List <Object> tList = new ArrayList<Object>();
							for (Object item : Reversed.reversed(rawTokens.subList(0, this.getIndex()))){
								tList.add(item);
							}
							int opCount = 0;
							for (int j=0; j < tList.size(); j++){
								obj = tList.get(j);
								if (obj instanceof Operator){
									if (++opCount >= 4) {
										this.setParentBounds(Token.cacheBounds);
										break;
									}
									Operator innerOp = (Operator) obj;
									if (innerOp.getName().equals("re")){
										Token.cacheBounds = new Rectangle(getCoordPoint(tList.get(j+4)),getCoordPoint(tList.get(j+3)),getCoordPoint(tList.get(j+2)),getCoordPoint(tList.get(j+1)));
										this.setParentBounds(cacheBounds);
										break;
									}
								}
							}
							
							for (int j=0; j < tList.size(); j++){
								obj = tList.get(j);
								if (obj instanceof Operator){
									Operator innerOp = (Operator) obj;
									if (innerOp.getName().equals("g")){
										obj = tList.get(j+1);
										if (obj instanceof COSFloat){
											COSFloat color = (COSFloat) obj;
											this.setColor(color.floatValue());
										}else if (obj instanceof COSInteger) {
											COSInteger color = (COSInteger) obj;
											this.setColor(color.floatValue());	
										}
										break;
									}
								}
							}
							if (this.color == -1F){
								for (int k=0; k < tokens.size(); k++){
									obj = tokens.get(k);
									if (obj instanceof Operator){
										Operator innerOp = (Operator) obj;
										if (innerOp.getName().equals("g")){
											obj = tokens.get(k-1);
											if (obj instanceof COSFloat){
												COSFloat color = (COSFloat) obj;
												this.setColor(color.floatValue());
											}else if (obj instanceof COSInteger) {
												COSInteger color = (COSInteger) obj;
												this.setColor(color.floatValue());	
											}
											break;
										}
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		return this.getTableCol();
	}
	
	/**
	 * Get this token Y coordinate value
	 * @return Y coordinate value
	 */
	public float getY(){
		return this.y;
	}
	
	/**
	 * Set Y coordinate
	 * @param y Y coordinate value
	 */
	public void setY(float y){
		this.y = y;
	}
	
	/**
	 * Get this token rectangle color
	 * @return Rectangle color
	 */
	public float getColor(){
		return this.color;
	}
	
	/**
	 * Set rectangle color
	 * @param color Rectangle color
	 */
	public void setColor(float color){
		this.color = color;
	}
	
	/**
	 * Add new operator/operand to the attributes list
	 * @param attribute Operator/operand
	 */
	public void addAttribute(Object attribute){
		attributes.add(attribute);
	}
	
	
	/**
	 * Get the attributes list
	 * @return Attributes list
	 */
	public List <Object> getAttributes(){
		return this.attributes;
	}
	
	
	/**
	 * Get the text output after processing the token attributes
	 * @return Token text output
	 */
	public String getText(){
		return this.text;
	}
	
	public String processDirectText() {
		String result = "";
		
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			if (obj instanceof COSArray){
					COSArray array = (COSArray) obj;
					for (int k = 0; k < array.size(); k++){
						Object textToken = array.get(k);
						if (textToken instanceof COSString){
							COSString lex = (COSString) textToken;
							result +=  lex.getString();
						}
					}
			}else if (obj instanceof COSString){
					COSString cosString = (COSString) obj;
					result += cosString.getString();
			}else if (obj instanceof Operator) {
				Operator op = (Operator) obj;
				if (op.getName().equals("EMC") ) {
					return result;					
				}				
			}			
		}
		
		return result;
	}
	
	
	/**
	 * Get the text form the attributes and add it to <b>text</b> property
	 */
	public void tableText(){
		for (int i = 0; i < this.attributes.size(); i++){
			Object obj = this.attributes.get(i);
			if (obj instanceof COSArray){
					COSArray array = (COSArray) obj;
					for (int k = 0; k < array.size(); k++){
						Object textToken = array.get(k);
						if (textToken instanceof COSString){
							COSString lex = (COSString) textToken;
							this.text +=  lex.getString();
						}
					}
			}else if (obj instanceof COSString){
					COSString cosString = (COSString) obj;
					this.text += cosString.getString();
			}							
		}
	}
	
	/**
	 * Get image resource name
	 * @return image resource name
	 */
	public String getImageTag(){
		String tag = "";
		for (int i = 0; i < this.attributes.size(); i++){
			Object obj = this.attributes.get(i);
			if (obj instanceof COSName){
				COSName name = (COSName) obj;
				if (this.pattern(name.getName(), "^(Im).*$")){
					tag = name.getName();
					break;
				}
			}	
		}	
		return tag;		
	}
	
	
	/**
	 * Check whether the text match a pattern
	 * @param text String text
	 * @param pattern String pattern
	 * @return <b>true</b> if matches, otherwise <b>false</b>
	 */
	private boolean pattern(String text, String pattern){
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(text);
		return m.matches();
	}
	
	
	/**
	 * Process table of contents LBody items
	 * @return Array containing all the item objects
	 */
	public List<CustomJSON> processTocList(){
		// Process the items list separately
		List <CustomJSON> result = new ArrayList<CustomJSON>();
		List <Token> listTokens = splitByRefTag();
		for (int i = 0; i < listTokens.size(); i++){
			Token token = listTokens.get(i);
			token.processText();
			CustomJSON element = new CustomJSON();
			element.addJSONProperty("tag", "item");
			Pattern lastIntPattern = Pattern.compile("[^0-9]+([0-9]+) *(\\|.*\\|.*)*$");
			String input = token.getText();
			 Matcher matcher = lastIntPattern.matcher(input);
			 int lastNumberInt = -1;
			 if(matcher.find())
				lastNumberInt = Integer.parseInt(matcher.group(1));
			String title = token.getText().replaceAll("\\.\\.+ *\\d+","");
			element.addJSONProperty("value", title);
			element.addJSONProperty("page", lastNumberInt);
			result.add(element);
		}
		return result;
		
	}
	
	
	/**
	 * Split the attributes into tokens, starting a new token at each <b>Reference</b> structure tag
	 * @return List of tokens tagged as <b>Reference</b>
	 */
	private List<Token> splitByRefTag(){
		List<Token> result = new ArrayList <Token> ();
		for (int i=0; i < attributes.size(); i++){
			Object obj = attributes.get(i);
			if (obj instanceof COSName){
				COSName name = (COSName) obj;
				if (name.getName().equals("Reference")){
					Token tag = new Token();
					tag.setTag(name.getName());
					result.add(tag);
				}
			}			
			int index = 0;
			if (result.size() > 0){
				index = result.size()-1;
			}
			if (!result.isEmpty()){
				result.get(index).addAttribute(obj);	
			}	
		}
		return result;
	}
	
	
	/**
	 * Create table of contents tree
	 * @return TOC tree object
	 */
	public JsonArray processChaptersList(){
		JsonArray array = new JsonArray();
		List <Token> listTokens = splitByRefTag();
		for (int i = 0; i < listTokens.size(); i++){
			Token token = listTokens.get(i);
			token.processText();
			String title = token.getText().replaceAll("\\.\\.+ {0,}\\d{1,}", "");
			Pattern h1 = Pattern.compile("^[0-9.]+");
			Matcher h1Matcher = h1.matcher(title);
			if (h1Matcher.find()){
				int count = StringUtils.countMatches(h1Matcher.group(0),".");
				if (count == 0){
					JsonObject element = new JsonObject();
					element.addProperty("tag", h1Matcher.group(0));
					element.addProperty("title", title);
					array.add(element);
				}else if (count == 1){
					Pattern h2 = Pattern.compile("^[0-9]+");
					Matcher h2Matcher = h2.matcher(title);
					if (h2Matcher.find()){
						for (JsonElement parentElement: array){
							JsonObject parentObj = (JsonObject) parentElement;
							if (parentObj.get("tag").getAsString().equals(h2Matcher.group(0))){
								if (parentObj.get("children") == null){
									parentObj.add("children", new JsonArray());
								}
								JsonArray childArray = (JsonArray) parentObj.get("children");
								JsonObject childObj = new JsonObject();
								String tag = h1Matcher.group(0).replaceAll("\\.", "_");
								childObj.addProperty("tag",tag);
								childObj.addProperty("title", title);
								childArray.add(childObj);
							}
						}
					}
				}
				
			}
		}
		return array;
	}
	
	
	/**
	 * Add token structure tag to the token list
	 * @return List of tokens including structure tags
	 */
	private List<Token> tokenizeAttributes(){
		List<Token> tokens = new ArrayList <Token> ();
		for (Object obj : this.attributes){
			if (obj instanceof COSName){
				COSName name = (COSName) obj;
				if (this.tokenizer.contains(name.getName()))
					tokens.add(new Token(name.getName()));
			}
			if (!tokens.isEmpty()){
				tokens.get(tokens.size()-1).addAttribute(obj);
			}
		}
		return tokens;
	}

	
	/**
	 * Process text attributes
	 */
	public void processText(){
		List <Token> tokens = tokenizeAttributes();
		for (Token t: tokens){
			switch (t.getTag()) {
			default:
				this.text += this.extractText(t);
				break;
			case "Link":
				String link = "";
				if (!Main.externalLinks.isEmpty())
					link = Main.externalLinks.removeFirst();
				JsonObject anchor = new JsonObject();
				anchor.addProperty("tag", "a");
				anchor.addProperty("link", link);
				anchor.addProperty("class", "external");
				this.text += "|sSs|"+anchor+"|mMm|"+this.extractText(t)+"|eEe|";
				break;
			}
		}
	}
	
	
	/**
	 * Extract the text of a token, marking bold and italic font runs
	 * @param t Token to read
	 * @return Token text with font markers
	 */
	private String extractText(Token t){
		String result = "";
		String currentFont = "";
		boolean boldFont = false;
		boolean italicFont = false;
		for (int i = 0; i < t.attributes.size(); i++){
			Object obj = t.attributes.get(i);
			
			if (!t.getTag().equals("H1") && !t.getTag().equals("H2") && !t.getTag().equals("H3") 
					&& !t.getTag().equals("H4") && !t.getTag().equals("H5") && !t.getTag().equals("H6")){
				if (obj instanceof Operator){
					Operator op = (Operator) obj;
					if (op.getName().equals("Tf")){
						Object fontObj = t.attributes.get(i-2);
						if (fontObj instanceof COSName){
							COSName fontName = (COSName) fontObj;
							currentFont = fontName.getName();
							PDFont font = Main.pageFonts.get(currentFont);
							if (font.getFontDescriptor().getFontWeight() == 700.0F){
								result += "|bBb|";
								boldFont = true;	
							}else if (boldFont){
								result += "|/bBb|";
								boldFont = false;
							}
							if (font.getFontDescriptor().isItalic()){
								result += "|iIi|";
								italicFont = true;	
							}else if (italicFont){
								italicFont = false;
								result += "|/iIi|";
							}
						}
					}
				}
			}
			if (obj instanceof COSArray){
					COSArray array = (COSArray) obj;
					for (int k = 0; k < array.size(); k++){
						Object textToken = array.get(k);
						if (textToken instanceof COSString){
							COSString lex = (COSString) textToken;
							result +=  lex.getString();
						}
					}
			}else if (obj instanceof COSString){
					COSString cosString = (COSString) obj;
					result += cosString.getString();
			}
		}
		if (boldFont){
			result += "|/bBb|";
		}
		if (italicFont){
			result += "|/iIi|";
		}
		return this.replaceSymbol(result);
	}

	/**
	 * Replace special glyph codes with readable symbols
	 * @param value Text to clean
	 * @return Cleaned text
	 */
	public String replaceSymbol(String value) {
		if (value != null) {
			if (value.contains("\u2122")) {
				value = value.replace("\u2122", "'");
			}
			if (value.contains("\u0001:")) {
			    value = value.replace("\u0001:", "->");
			}
			if (value.contains("\ufb01")) {
			    value = value.replace("\ufb01", "\"");
			}
			if (value.contains("\ufb02")) {
			    value = value.replace("\ufb02", "\"");
			}
			if (this.tag.equalsIgnoreCase("p") && value.contains("\0\u2026")) {
			    value = value + "\0\u2026";
			} else {
			    value = value.replace("\0\u2026", "\u2022");
			}
			if (value.contains("\0\u2014")) {
			    value = value.replace("\0\u2014", "\u2022");
			}
			if (value.contains("\0\u0010")) {
			    value = value.replace("\0\u0010", "\u2015");
			}
		}
		return value;
	}
	 
}
