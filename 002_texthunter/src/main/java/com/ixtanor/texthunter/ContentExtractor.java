/*
 * Works on PDFBox content-stream token lists and builds a chapter outline from numbered headings.
 * addChapter files headings into a static list that every instance shares and that only grows, so
 * sections must follow their chapter in call order.
 */
package com.ixtanor.texthunter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;

public class ContentExtractor {
public static List<CustomJSON> chaptersFromContent = new ArrayList<CustomJSON>();
	
	// Drops tokens inside Artifact marked-content sections, up to the closing EMC
	public List<Object> removeHF(List<Object> rawTokens ){
		List<Object> tokens = new ArrayList<Object>();
		
		boolean active = false;
		
		// The Artifact check runs before the add and the EMC check after it, so the Artifact name,
		// everything up to its EMC and the EMC itself are dropped.
		for( Object obj : rawTokens ){
			if( obj instanceof COSName ){
				COSName name = (COSName) obj;
				if( name.getName().equals("Artifact") ){
					active = true;
				}
			}
			
			if( !active ){
				tokens.add(obj);
			}
			
			if( obj instanceof Operator ){
				Operator op = (Operator) obj;
				if( op.getName().equals("EMC") ){
					active = false;
				}
			}
		}
		
		return tokens;
	}
	
	public String getHeaderImageName(List<Object> rawTokens ){
		
		boolean active = false;
		boolean headerImageFlag = false;
		
		// Inside an Artifact section, the first name operand after a cm operator is returned, such
		// as the XObject name before Do; an empty string is returned if there is none.
		for( Object obj : rawTokens ){
			if( obj instanceof COSName ){
				COSName name = (COSName) obj;
				if( name.getName().equals("Artifact") ){
					active = true;
				}
				if( headerImageFlag ){
					return(name.getName());
				}
			}
			if( active ){
				if( obj instanceof Operator ){
					Operator op = (Operator) obj;
					if( op.getName().equals("EMC") ){
						active = false;
						headerImageFlag = false;
						continue;
					}
					if( op.getName().equals("cm") ){
						headerImageFlag = true;
					}
				}
			}
		}
		
		return "";
	}
	
	public String addChapter( String title ){
		String tag = "";
		Pattern h1 = Pattern.compile("^[0-9.]+");
		Matcher h1Matcher = h1.matcher(title);
			// The dot count picks the level: "3 Intro" gives tag "3" and a new chapter, "3.2
			// Setup" gives tag "3_2" as a child of each chapter tagged "3", and two or more dots
			// or no leading number return an empty tag.
			if (h1Matcher.find()){
			int count = StringUtils.countMatches(h1Matcher.group(0), ".");
			if( count == 0 ){
				tag = h1Matcher.group(0);
				CustomJSON chapterObj = new CustomJSON();
				chapterObj.addJSONProperty("tag", h1Matcher.group(0));
				chapterObj.addJSONProperty("title", title );
				chaptersFromContent.add(chapterObj);
			}
			else if( count == 1 ){
				Pattern h2 = Pattern.compile("^[0-9]+");
				Matcher h2Matcher = h2.matcher(title);
				if (h2Matcher.find()){
					tag = h1Matcher.group(0).replaceAll("\\.", "_");
					for (CustomJSON chapter : chaptersFromContent) {
						// The null check skips chapters without a tag, whose string getter would
						// throw.
						if(chapter.getJSONProperty("tag") != null && chapter.getJSONPropertyAsString("tag").equals(h2Matcher.group(0))){
							if(chapter.getJSONProperty("children") == null){
								chapter.addJSONProperty("children", new ArrayList<CustomJSON>());
							}
							CustomJSON child = new CustomJSON();
							child.addJSONProperty("tag", tag);
							child.addJSONProperty("title", title);	
							chapter.addJSONInList("children", child);
						}
					}
				}
			}
		}
		
		return tag;
	
	}
	
	public List<CustomJSON> getChaptersFromContent(){
		return chaptersFromContent;
	}
}
