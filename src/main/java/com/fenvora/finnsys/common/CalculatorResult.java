/*
 * A plain holder with a getter and setter per field and no logic of its own. The strings and maps
 * start as null and the floats as 0 until set.
 */
package com.fenvora.finnsys.common;

import java.util.HashMap;

/**
 * What CalculatorFragment computes and CalculatorResultFragment shows: input and summary rows
 * (label to value) and the two pie chart shares.
 */
public class CalculatorResult {

    /**
     * Both maps are HashMaps, so iterating them does not follow the order in which rows were put
     * in.
     */
    private HashMap<String, String> inputData;
    private HashMap<String, String> graphSummary;
    private String graphTitle;
    private String legendLeft;
    private String legendRight;
    private String graphBottomTitle;
    private String graphDescriptionAmount;
    /**
     * The two shares are stored exactly as given, and nothing here keeps them in a range or makes
     * them add up.
     */
    private float gainLossPercent;
    private float investedAmountPercent;

    public HashMap<String, String> getInputData() {
        return inputData;
    }

    /**
     * The setters keep the caller's map itself, so later changes to that map show through the
     * getters.
     */
    public void setInputData(HashMap<String, String> inputData) {
        this.inputData = inputData;
    }

    public HashMap<String, String> getGraphSummary() {
        return graphSummary;
    }

    public void setGraphSummary(HashMap<String, String> graphSummary) {
        this.graphSummary = graphSummary;
    }

    public String getGraphTitle() {
        return graphTitle;
    }

    public void setGraphTitle(String graphTitle) {
        this.graphTitle = graphTitle;
    }

    public String getLegendLeft() {
        return legendLeft;
    }

    public void setLegendLeft(String legendLeft) {
        this.legendLeft = legendLeft;
    }

    public String getLegendRight() {
        return legendRight;
    }

    public void setLegendRight(String legendRight) {
        this.legendRight = legendRight;
    }

    public String getGraphBottomTitle() {
        return graphBottomTitle;
    }

    public void setGraphBottomTitle(String graphBottomTitle) {
        this.graphBottomTitle = graphBottomTitle;
    }

    public String getGraphDescriptionAmount() {
        return graphDescriptionAmount;
    }

    public void setGraphDescriptionAmount(String graphDescriptionAmount) {
        this.graphDescriptionAmount = graphDescriptionAmount;
    }

    public float getGainLossPercent() {
        return gainLossPercent;
    }

    public void setGainLossPercent(float gainLossPercent) {
        this.gainLossPercent = gainLossPercent;
    }

    public float getInvestedAmountPercent() {
        return investedAmountPercent;
    }

    public void setInvestedAmountPercent(float investedAmountPercent) {
        this.investedAmountPercent = investedAmountPercent;
    }
}
