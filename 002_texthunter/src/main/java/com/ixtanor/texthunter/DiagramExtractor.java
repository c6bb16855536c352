/*
 * Crops a PDF page to the clipped region of a marked-content diagram, renders it as a JPEG under a
 * fixed relative directory and returns the image path relative to that directory.
 * removeDiagramImgCounter then swaps image placeholder counters in content entries for such paths.
 * The crop box set on the page stays in place after rendering.
 */
package com.ixtanor.texthunter;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class DiagramExtractor {

	private int dpi;

	/**
	 * Uses the screen resolution as the rendering DPI, falling back to 96 when no display is
	 * available.
	 */
	public DiagramExtractor(){
		try {
			dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (final HeadlessException e) {
			dpi = 96;
		}
	}

	public DiagramExtractor( int dpi ){
		this.dpi = dpi;
	}

	public int getDPI(){
		return dpi;
	}
	
	public String extractDiagram( List<Object> attributes, String pdfFileName, 
			PDDocument document, PDPage page, int pageNumber, int imageIndex ){
		
		String imageTag = "";
		
		float xMin = Integer.MAX_VALUE;
		float yMin = Integer.MAX_VALUE;
		float hMax = 0;
		float wMax = 0;

		// Each re directly followed by W takes x, y, w and h from the four tokens before it; x and
		// y keep their minimum, w and h their maximum. For clips (10,20,100,50) and (30,5,40,80),
		// the EMC case crops from (5,0) to (115,90) with the 5-unit margin.
		for (int j = 0; j < attributes.size(); j++) {

			Object token = attributes.get(j);

			if (token instanceof Operator) {

				Operator op = (Operator) token;

				switch (op.getName()) {

				case "re": {

					Object wObj = attributes.get(j + 1);

					if (wObj instanceof Operator) {

						Operator w = (Operator) wObj;

						if (w.getName().equals("W")) {

							xMin = Math.min(xMin, getCoordPoint( attributes.get(j - 4) ) );

							yMin = Math.min(yMin, getCoordPoint( attributes.get(j - 3) ) );

							wMax = Math.max(wMax, getCoordPoint( attributes.get(j - 2) ) );

							hMax = Math.max(hMax, getCoordPoint( attributes.get(j - 1) ) );
						}
					}
					break;
				}

				case "EMC": {
					
					PDRectangle rectangle = new PDRectangle();

					// set the boundary dimensions

					rectangle.setLowerLeftX(xMin - 5);
					rectangle.setLowerLeftY(yMin - 5);
					rectangle.setUpperRightX(xMin + wMax + 5 );
					rectangle.setUpperRightY(yMin + hMax + 5 );

					// set crop box
					page.setCropBox(rectangle);

					// The renderer reads the crop box, so pageNumber must be the zero-based index
					// of this same page.
					imageTag = uploadDiagram( pdfFileName, document, pageNumber, imageIndex );

					return imageTag;
				}

				}
			}
		}
		
		// Reached only when no EMC is found: nothing is cropped or written.
		return imageTag;
	}
	
	/**
	 * Operands that are neither float nor integer count as 0.
	 */
	private float getCoordPoint( Object operand ){
		float value = 0;
		if( operand instanceof COSFloat ){
			COSFloat floatOperand = (COSFloat) operand;
			value = floatOperand.floatValue();
		} else if( operand instanceof COSInteger ){
			COSInteger intOperand = (COSInteger) operand;
			value = intOperand.floatValue();
		}
		return value;
	}
	
	private String uploadDiagram( String pdfFileName, PDDocument document, int pageNumber, int imageIndex ){
		
		String imageTag = "";
		PDFRenderer renderer = new PDFRenderer(document);
		
		String imageFormat = "jpg";
		ImageType imageType = ImageType.RGB;
		String directoryName = "sites/all/modules/docsite/docsite_documentation/images/"+pdfFileName;
		File directory = new File(directoryName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
        
		try {
	        BufferedImage image = renderer.renderImageWithDPI(pageNumber, dpi, imageType);
			// For imageIndex 2 on page 4 this writes dti2_4.jpg and returns
			// "<pdfFileName>/dti2_4.jpg"; on any failure the stack trace is printed and an empty
			// string is returned.
			String fileName = "dti" + imageIndex + "_" + pageNumber + "." + imageFormat;
			String filePath = directoryName + "/" + fileName;
			ImageIOUtil.writeImage(image, filePath, dpi);
			imageTag = pdfFileName+"/"+fileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imageTag;
		
	}		
	
	public void removeDiagramImgCounter( HashMap<String, String> images, List<CustomJSON> content ){
		
		if( !images.isEmpty() ){
			// An img entry with counter 3 takes the value mapped to key "im3" and loses its
			// counter; entries without a matching key keep it.
			for( CustomJSON j : content ){
				if( j.getJSONProperty( "tag" ) != null
						&& j.getJSONPropertyAsString("tag").equals("img")
						&& j.getJSONProperty( "counter" ) != null && images.containsKey("im"+j.getJSONPropertyAsInt( "counter" )) ){
					j.addJSONProperty( "value", images.get("im"+j.getJSONPropertyAsInt( "counter" )));
					j.removeJSONProperty( "counter" );
				}
			}
		}
	}
	
}
