/*
 * Holds one ring-chart slice: its count, key name, color, legend text and whether it appears in
 * the legend.
 */
package com.ellelia.selenic.report;

/**
 * SeriesInfo holds information for a particular section of a ring chart.
 */
public class SeriesInfo {
	
	private final int value;
	private final String name;
	private final String label;
	private final String color;
	private final boolean showLegend;

	/**
	 * The color comes before the label in this parameter list.
	 */
	public SeriesInfo(int value, String name, String color, String label, boolean showLegend) {
		this.value = value;
		this.name = name;
		this.label = label;
		this.color = color;
		this.showLegend = showLegend;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Falls back to the name when no label was given.
	 */
	public String getLabel() {
		return label != null ? label : name;
	}
	
	public String getColor() {
		return color;
	}
	
	public boolean showLegend() {
		return showLegend;
	}
}
