package com.lantanor.llkd.http;

/**
 * The backend's answer: {"success":…,"data":{…}}, with the fields of data that the screens read.
 */
public class CommonResponseBean {
    public boolean success;
    public Data data;

    public static class Data {
        public int res;
        public int sign;
        public int auth;
        public String mobile;
        public String serviceAgreement;
        public String privacyPolicy;
    }
}
