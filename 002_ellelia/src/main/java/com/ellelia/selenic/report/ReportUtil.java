package com.ellelia.selenic.report;

import com.ellelia.selenic.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@SuppressWarnings("nls")
public final class ReportUtil {
    public static final String COLOR_BLUE = "blue";
    public static final String COLOR_GREEN = "green";
    public static final String COLOR_LGREEN = "lgreen";
    public static final String COLOR_RED = "red";
    public static final String COLOR_YELLOW = "yellow";
    public static final String COLOR_ORANGE = "orange";
    public static final String COLOR_GRAY = "gray";

    private static final int[] COLOR_RGB_YELLOW = {255, 255, 0};
    private static final int[] COLOR_RGB_RED = {255, 0, 0};
    private static final int[] COLOR_RGB_GREEN = {0, 255, 0};
    private static final int[] COLOR_RGB_LGREEN = {192, 255, 192};
    private static final int[] COLOR_RGB_BLUE = {0, 0, 255};
    private static final int[] COLOR_RGB_ORANGE = {255, 200, 0};
    private static final int[] COLOR_RGB_GRAY = {128, 128, 128};
    private static final String FAILURE_IMAGE = "failure.png";
    private static final String LOGO = "parasoft-logo.png";
    private static final String SCREENSHOT_TITLE = "Screenshot";

    private ReportUtil() {
    }

	/**
	 * A null, unknown or malformed color falls back to gray, so callers always get a usable Color.
	 */
	public static Color convertToColor(String sColor) {
		int[] rbgColor = COLOR_RGB_GRAY;
		if (sColor == null) {
			return new Color(rbgColor[0], rbgColor[1], rbgColor[2]);
		}
		// handle RGB hex string
		if (sColor.startsWith("#") && sColor.length() == 7) { //$NON-NLS-1$
			try {
				rbgColor = new int[] { Integer.valueOf(sColor.substring(1, 3), 16),
						Integer.valueOf(sColor.substring(3, 5), 16), Integer.valueOf(sColor.substring(5, 7), 16) };
			} catch (NumberFormatException nfe) {
				Logger.getLogger().warn("Failed to parse color: " + sColor); //$NON-NLS-1$
			}
		} else if (COLOR_RED.equals(sColor)) {
			rbgColor = COLOR_RGB_RED;
		} else if (COLOR_YELLOW.equals(sColor)) {
			rbgColor = COLOR_RGB_YELLOW;
		} else if (COLOR_GREEN.equals(sColor)) {
			rbgColor = COLOR_RGB_GREEN;
		} else if (COLOR_LGREEN.equals(sColor)) {
			rbgColor = COLOR_RGB_LGREEN;
		} else if (COLOR_ORANGE.equals(sColor)) {
			rbgColor = COLOR_RGB_ORANGE;
		} else if (COLOR_BLUE.equals(sColor)) {
			rbgColor = COLOR_RGB_BLUE;
		} else if (COLOR_GRAY.equals(sColor)) {
			rbgColor = COLOR_RGB_GRAY;
		} else {
			Logger.getLogger().warn("Unrecognized color value received: " + sColor); //$NON-NLS-1$
		}
		return new Color(rbgColor[0], rbgColor[1], rbgColor[2]);

	}

	/**
	 * Creates a customized failure photo with a heading and margin for screenshot display and link.
	 * 
	 * @param directory The location of the failed screenshot file and its copy
	 * @param fileName The original screenshot name
	 * @return The name of the copied and edited screenshot
	 */
	public static String getScreenshotFileName(String directory, String fileName) {
		// An empty or null name, or any I/O failure, yields "" instead of throwing.
		if (StringUtil.hasContent(fileName)) {
			try {
				// Looking for final directory \ or /, otherwise start at 0
				int index = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/")) + 1; //$NON-NLS-1$ //$NON-NLS-2$
        		File originalScreenshot = new File(directory, fileName);
				// Assumes the name has an extension after the last separator; without a '.'
				// substring throws rather than returning "".
				String originalName = fileName.substring(index, fileName.lastIndexOf('.'));
				File modified = modifyFailedTestScreenshot(originalName, originalScreenshot);
				// Keeps the original relative directory prefix so the returned name resolves
				// against the same directory.
				String name = fileName.substring(0, index) + modified.getName();
				return name;
			} catch (IOException e) {
				Logger.getLogger().error("Unable to modify screenshot", e);
			}
		}

		return "";
	}

	/**
	 * Edits a copy of the original screenshot file to add a customized, branded header, 
	 * a screenshot title, and a margin for displaying in the screenshot popup or individual 
	 * screenshot links.
	 * 
	 * @param name The name of the original screenshot
	 * @param failedScreenshot The original screenshot image (file)
	 * @return The image file of the edited screenshot
	 * @throws IOException
	 */
	private static File modifyFailedTestScreenshot(String name, File failedScreenshot) throws IOException {

    	// Canvas size adds both side margins and borders to width, e.g. a 800x600 shot becomes
    	// 864x678.
    	int sideMargin = 30, topMargin = 44, botMargin = 30, border = 2, fontSize = 30;
		Color lb = new Color(0, 102, 153);
		Color db = new Color(0, 72, 119);

        BufferedImage screenshot = ImageIO.read(failedScreenshot);
		int height = screenshot.getHeight();
		int width = screenshot.getWidth();
		
		// Allow for a margin of (sideMargin: 30) on the left and (right)
		// Allow for margin (topMargin: 44) at top for header
		//
		// ----------------     lb => header color
		// |              |     db => margin color around screenshot
		// |===Header=====|     
		// ------          |
		// ||    |  SCR    |
		// |-----          |
		// |          TITLE|                  * not drawn to scale!
		// ----------------

        BufferedImage image = new BufferedImage(
        		width + 2 * (sideMargin + border), 
        		height + topMargin + botMargin + 2 * border, screenshot.getType());

    	Graphics2D g = image.createGraphics();
    	
    	g.setColor(lb);
    	g.fillRect(0, 0, 
    			width + 2 * (sideMargin + border), 
    			height + topMargin + botMargin + 2 * border);
    	// The darker rectangle is 2 * border larger than the screenshot, framing it with a
    	// border-wide edge.
    	g.setColor(db);
    	g.fillRect(sideMargin, topMargin, 
    			width + 2 * border, height + 2 * border);
    	
    	// Put image in the box
    	g.drawImage(screenshot, sideMargin + border, topMargin + border, null);
        
    	BufferedImage logo;
		// The logo is loaded from the classpath; if it is absent the read fails and no edited file
		// is written.
		logo = ImageIO.read(TestWrapper.class.getClassLoader().getResourceAsStream(LOGO));
		g.drawImage(logo, 29, 15, 100, 16, null);
		
    	Font f = new Font("Arial", Font.PLAIN, fontSize);
		g.setFont(f);
		g.setColor(Color.WHITE);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		
		// Horizontally centers the title across the whole canvas width.
		int centerX = (width + 2 * (sideMargin + border))/2 - g.getFontMetrics().stringWidth(SCREENSHOT_TITLE)/2;
		g.drawString(SCREENSHOT_TITLE, centerX, fontSize + border);
				
		g.dispose();
		
		// The output name drops the uuid and appends "-failure.png"; repeated runs for the same
		// method overwrite one file.
		String updatedName = (name != null 
				? ScreenshotUtil.shortenScreenshotName(name).concat("-") 
				: "") + FAILURE_IMAGE;
		File output = new File(failedScreenshot.getParent(), updatedName);
		ImageIO.write(image, "png", output);
    	
		return output;
	}
}
