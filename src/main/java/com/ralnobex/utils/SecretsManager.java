/*
 * Lazily created singleton that holds four strings. Each string is produced on first request by
 * passing a fixed long to a_2.a and then kept in a field, so later calls return the stored value.
 * A null result is not kept and is computed again on the next call.
 */
package com.ralnobex.utils;

import c.a.a.a_2;

public class SecretsManager {

    private static SecretsManager instance;

    private String firstSecret;

    private String secondSecret;

    private String thirdSecret;

    private String fourthSecret;


    private SecretsManager() {

    }

    public static SecretsManager getInstance() {
        if (instance == null) {
            instance = new SecretsManager();
        }
        return instance;
    }

    public String getFirstSecret() {
        if (firstSecret == null) {
            firstSecret = a_2.a(-180931692444448L);
        }
        return firstSecret;
    }

    public String getSecondSecret() {
        if (secondSecret == null) {
            secondSecret = a_2.a(-181374074075936L);
        }
        return secondSecret;
    }

    public String getThirdSecret() {
        if (thirdSecret == null) {
            thirdSecret = a_2.a(-181034771659552L);
        }
        return thirdSecret;
    }

    public String getFourthSecret() {
        if (fourthSecret == null) {
            fourthSecret = a_2.a(-181249520024352L);
        }
        return fourthSecret;
    }

}
