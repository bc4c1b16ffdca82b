/*
 * Collects a creative's urls in seven kinds (source, destination, final, image, end card image,
 * icon and video), each added singly or as a list, plus its creative type, and returns the result
 * as JSON.
 */
package com.dralatec.traceback;

import java.util.List;

import org.json.JSONObject;

/**
 * Collects the urls and the type of an ad creative.
 */
public interface ICreativeInfo {

    void addSourceUrl(String url);

    void addSourceUrlList(List<String> urls);

    void addDestUrl(String url);

    void addDestUrlList(List<String> urls);

    void addFinalUrl(String url);

    void addFinalUrlList(List<String> urls);

    void addImageUrl(String url);

    void addImageUrlList(List<String> urls);

    void addEndCardImageUrl(String url);

    void addEndCardImageUrlList(List<String> urls);

    void addIconUrl(String url);

    void addIconUrlList(List<String> urls);

    void addVideoUrl(String url);

    void addVideoUrlList(List<String> urls);

    /**
     * Advertising.CreativeType declares no constants, so only null can be passed here.
     */
    void setCreativeType(Advertising.CreativeType creativeType);

    JSONObject toJSONObject();
}
