/*
 * Maps short region codes to the base download address for each region, looked up by code through
 * getBucket(String).
 */
package com.qcloud.emr.fs;

public enum RegionCosEnum {

    GZ("gz", "https://jars-gz.downloads.example/"),
    BJ("bj", "https://jars-bj.downloads.example/"),
    SH("sh", "https://jars-sh.downloads.example/"),
    CD("cd", "https://jars-cd.downloads.example/"),
    CQ("cq", "https://jars-cq.downloads.example/"),
    EU("eu", "https://jars-eu.downloads.example/"),
    HK("hk", "https://jars-hk.downloads.example/"),
    MU("mu", "https://jars-mu.downloads.example/"),
    NJ("nj", "https://jars-nj.downloads.example/"),
    SG("sg", "https://jars-sg.downloads.example/"),
    US("us", "https://jars-us.downloads.example/"),
    SHJR("shjr", "https://jars-shjr.downloads.example/"),
    SZJR("szjr", "https://jars-szjr.downloads.example/"),
    BJJR("bjjr", "https://jars-bjjr.downloads.example/"),
    MOSCOW("moscow","https://jars-moscow.downloads.example/"),
    /**
     * DE reuses the EU address and HZEC reuses the SH address, so each pair resolves to the same
     * string.
     */
    DE("de","https://jars-eu.downloads.example/"),
    CA("ca","https://jars-ca.downloads.example/"),
    KR("kr","https://jars-kr.downloads.example/"),
    USE("use","https://jars-use.downloads.example/"),
    TH("th","https://jars-th.downloads.example/"),
    JP("jp","https://jars-jp.downloads.example/"),
    JKT("jkt","https://jars-jkt.downloads.example/"),
    TPE("tpe","https://jars-tpe.downloads.example/"),
    HZEC("hzec","https://jars-sh.downloads.example/"),
    SAO("sao", "https://jars-sao.downloads.example/");

    private String region;
    private String bucket;

    RegionCosEnum(String region, String bucket) {
        this.region = region;
        this.bucket = bucket;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Each enum constant exists once per JVM, so this setter and setBucket change the value every
     * caller sees, and getBucket(String) then matches the new code.
     */
    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * Scans the constants in declaration order with a case-sensitive equals and returns the first
     * match; an unknown code, "GZ" for instance, or null gives null.
     */
    public static String getBucket(String region) {
        for (RegionCosEnum e : RegionCosEnum.values()) {
            if (e.getRegion().equals(region)) {
                return e.bucket;
            }
        }
        return null;
    }
}
