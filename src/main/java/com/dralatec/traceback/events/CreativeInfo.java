/*
 * Collects a creative type and seven ordered URL lists for one ad creative, dropping empty and
 * repeated URLs, and turns them into a JSONObject. Single-URL adders and list adders apply the
 * same filter, the list adders through copyUniqueUrls. toJSONObject writes only the parts that
 * have content, taking key names from EncodedStrings. The static block fills the decode table
 * before logTag is derived from it.
 */
package com.dralatec.traceback.events;

import android.text.TextUtils;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ICreativeInfo;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about the ad creative.
 */
public class CreativeInfo implements ICreativeInfo {
    /**
     * Stays null until setCreativeType receives a non-null value, and while null the type key is
     * left out of the JSON.
     */
    private Advertising.CreativeType creativeType;
    /**
     * The URL lists are created in the constructor and never reassigned in this class, so the null
     * checks in the adders only guard against that changing.
     */
    private List<String> sourceUrls;
    private List<String> destUrls;
    private List<String> finalUrls;
    private List<String> imageUrls;
    private List<String> endCardImageUrls;
    private List<String> iconUrls;
    private List<String> videoUrls;

    private static char[] keyChars;
    private static long xorKey;
    private static final String logTag;

    static {
        // This must run before logTag is computed, because decodeString reads keyChars and xorKey.
        initDecodeKeys();
        logTag = decodeString(32, '\0', 27).intern();
    }

    static void initDecodeKeys() {
        keyChars = new char[] {};
        xorKey = 5726834639826957230L;
    }

    // Decodes an encoded string from the key table.
    private static String decodeString(int offset, char key, int encodedBlockLength) {
        // Uses the same char-by-char XOR as AdRequestBuilder's decoder, but with this class's
        // table and key.
        char[] blockValue = new char[encodedBlockLength];
        int blockOffset = 0;
        while (blockOffset < encodedBlockLength) {
            blockValue[blockOffset] = (char) (keyChars[offset + blockOffset] ^ blockOffset * xorKey ^ key);
            ++blockOffset;
        }
        return new String(blockValue);
    }

    public CreativeInfo() {
        sourceUrls = new ArrayList<String>();
        destUrls = new ArrayList<String>();
        finalUrls = new ArrayList<String>();
        imageUrls = new ArrayList<String>();
        endCardImageUrls = new ArrayList<String>();
        iconUrls = new ArrayList<String>();
        videoUrls = new ArrayList<String>();
    }

    @Override
    public void addSourceUrl(String url) {
        // The contains check is a linear scan, so insertion order is kept and n distinct adds cost
        // about n²/2 comparisons; adding "a", "a" and "" leaves just ["a"].
        if (sourceUrls != null && !TextUtils.isEmpty(url) && !sourceUrls.contains(url)) {
            sourceUrls.add(url);
        }
    }

    @Override
    public void addSourceUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.sourceUrls);
    }

    @Override
    public void addDestUrl(String url) {
        if (destUrls != null && !TextUtils.isEmpty(url) && !destUrls.contains(url)) {
            destUrls.add(url);
        }
    }

    @Override
    public void addDestUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.destUrls);
    }

    @Override
    public void addFinalUrl(String url) {
        if (finalUrls != null && !TextUtils.isEmpty(url) && !finalUrls.contains(url)) {
            finalUrls.add(url);
        }
    }

    @Override
    public void addFinalUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.finalUrls);
    }

    @Override
    public void addImageUrl(String url) {
        if (imageUrls == null || TextUtils.isEmpty(url)) {
            return;
        }

        if (!imageUrls.contains(url)) {
            imageUrls.add(url);
        }
    }

    @Override
    public void addImageUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.imageUrls);
    }

    @Override
    public void addEndCardImageUrl(String url) {
        if (endCardImageUrls == null) {
            return;
        }
        if (!TextUtils.isEmpty(url) && !endCardImageUrls.contains(url)) {
            endCardImageUrls.add(url);
        }
    }

    @Override
    public void addEndCardImageUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.endCardImageUrls);
    }

    @Override
    public void addIconUrl(String url) {
        if (iconUrls != null) {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!iconUrls.contains(url)) {
                iconUrls.add(url);
            }
        }
    }

    @Override
    public void addIconUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.iconUrls);
    }

    @Override
    public void addVideoUrl(String url) {
        if (videoUrls == null) {
            return;
        }
        if (!TextUtils.isEmpty(url) && !videoUrls.contains(url)) {
            videoUrls.add(url);
        }
    }

    @Override
    public void addVideoUrlList(List<String> urls) {
        copyUniqueUrls(urls, this.videoUrls);
    }

    @Override
    public void setCreativeType(Advertising.CreativeType creativeType) {
        // A null argument is ignored and the earlier type is kept, so this setter cannot clear the
        // type.
        if (!(creativeType != null)) {
            return;
        }
        this.creativeType = creativeType;
    }

    /**
     * A null source adds nothing and a null target skips every element. Repeats within the source
     * also collapse: ["x", "x", ""] copied into an empty list gives ["x"].
     */
    static private void copyUniqueUrls(List<String> from, List<String> to) {
        if (from != null) {
            for (String url : from) {
                if (to == null) {
                    continue;
                }
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                if (!to.contains(url)) {
                    to.add(url);
                }
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            if (creativeType != null) {
                result.put(EncodedStrings.encodedText66, creativeType.getValue());
            }

            if (sourceUrls.size() > 0) {
                result.put(EncodedStrings.encodedText35, new JSONArray(sourceUrls));
            }

            // The first destination URL is always written under its own key, and the full list,
            // first entry included, is added under a second key only when there is more than one.
            // ["a", "b"] yields "a" plus ["a", "b"], while ["a"] yields only "a".
            if (destUrls.size() > 0) {
                result.put(EncodedStrings.encodedText30, destUrls.get(0));
                if (destUrls.size() > 1) {
                    result.put(EncodedStrings.encodedText31, new JSONArray(destUrls));
                }
            }

            // Final URLs follow the same single-key plus optional-array pattern as destination
            // URLs.
            if (finalUrls.size() > 0) {
                result.put(EncodedStrings.encodedText32, finalUrls.get(0));
                if (finalUrls.size() > 1) {
                    result.put(EncodedStrings.encodedText33, new JSONArray(finalUrls));
                }
            }

            // The image, end-card, icon and video lists become arrays only when non-empty, so an
            // empty list produces no key.
            if (imageUrls.size() > 0) {
                result.put(EncodedStrings.encodedText41, new JSONArray(imageUrls));
            }
            if (endCardImageUrls.size() > 0) {
                result.put(EncodedStrings.encodedText42, new JSONArray(endCardImageUrls));
            }

            if (iconUrls.size() > 0) {
                result.put(EncodedStrings.encodedText39, new JSONArray(iconUrls));
            }

            if (videoUrls.size() > 0) {
                result.put(EncodedStrings.encodedText37, new JSONArray(videoUrls));
            }
        } catch (JSONException e) {
            // After a failed put, the error is logged with logTag and the partly filled object is
            // still returned.
            LogUtils.LogError(logTag, decodeString(0, '\0', 32).intern(), e);
        }

        // A JSONObject is returned even when nothing was set; in that case it is empty.
        return result;
    }
}
