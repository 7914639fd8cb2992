/*
 * Builds vendor JSON media type strings, e.g. "exception" gives
 * "application/vnd.appd.exception+json".
 */
package com.appdynamics.voltron.rest.utils;

public final class AppdMediaTypes
{
    public static final String PREFIX = "application/vnd.appd.";
    public static final String SUFFIX = "+json";

    public static String appdJsonType(String shortName)
    {
        return PREFIX + shortName + SUFFIX;
    }

    /**
     * For example, "user" gives "application/vnd.appd.list.user+json".
     */
    public static String appdJsonListType(String shortNameSingular)
    {
        return PREFIX + "list." + shortNameSingular + SUFFIX;
    }

    // this is only static methods
    private AppdMediaTypes()
    {
    }
}
