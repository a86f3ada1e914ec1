package com.fenvora.finnsys.model;

/**
 * Current value held in one asset type; sorts with the largest value first.
 */
public class AssetBean implements Comparable<AssetBean> {

    private String assetName;
    private double value;

    public AssetBean(String assetName, double value) {
        this.assetName = assetName;
        this.value = value;
    }

    public String getAssetName() {
        return assetName;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int compareTo(AssetBean other) {
        return Double.compare(other.value, value);
    }
}
