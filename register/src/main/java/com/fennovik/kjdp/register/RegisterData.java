/*
 * Holds one registry entry as two maps: string metadata (category, classifier and any other keys)
 * read and written through getKey/setKey, and a free-form data map. The category and classifier
 * accessors are thin wrappers over metadata keys. On write, empty input is replaced by "default".
 */
package com.fennovik.kjdp.register;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterData {

    public static final String CATEGORY_KEY = "category";

    public static final String DEFAULT_CATEGORY_KEY = "default";

    public static final String CLASSIFIER_KEY = "classifier";

    public static final String DEFAULT_CLASSIFIER_KEY = "default";

    protected Map<String, String> metaInfo;

    protected Map<String, Object> dataMap;

    {
        // Instance initializer runs before every constructor body, so the setters called from the
        // constructors always find non-null maps.
        metaInfo = new HashMap<>();
        dataMap = new HashMap<>();
    }

    public RegisterData() {

    }

    /**
     * Unlike the map-based constructors, this one always sets both category and classifier,
     * falling back to "default" for empty values.
     */
    public RegisterData(String category, String classifier) {
        setCategory(category);
        setClassifier(classifier);
    }

    public RegisterData(String category, String classifier, Map<String, Object> dataMap) {
        this(category, classifier);
        extendDataMap(dataMap);
    }

    public RegisterData(Map<String, String> metaInfo) {
        extendMetaInfo(metaInfo);
    }

    public RegisterData(Map<String, String> metaInfo, Map<String, Object> dataMap) {
        this(metaInfo);
        extendDataMap(dataMap);
    }

    public Map<String, String> getMetaInfo() {
        return metaInfo;
    }

    public void extendMetaInfo(Map<String, String> metaInfo) {
        if (!CollectionUtils.isEmpty(metaInfo)) {
            this.metaInfo.putAll(metaInfo);
        }
    }

    /**
     * An argument that CollectionUtils.isEmpty treats as empty clears the current map in place.
     * Otherwise the given map object itself is stored, so later setKey calls write into the
     * caller's map.
     */
    public void setMetaInfo(Map<String, String> metaInfo) {
        if (CollectionUtils.isEmpty(metaInfo)) {
            this.metaInfo.clear();
            return;
        }
        this.metaInfo = metaInfo;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void extendDataMap(Map<String, Object> dataMap) {
        if (!CollectionUtils.isEmpty(dataMap)) {
            this.dataMap.putAll(dataMap);
        }
    }

    public void setDataMap(Map<String, Object> dataMap) {
        if (CollectionUtils.isEmpty(dataMap)) {
            this.dataMap.clear();
            return;
        }

        this.dataMap = dataMap;
    }

    public String getKey(String key) {
        return getMetaInfo().get(key);
    }

    /**
     * Falls back to defaultValue both when the key is absent and when its stored value is empty.
     */
    public String getKey(String key, String defaultValue) {
        return StringUtils.isEmpty(getMetaInfo().get(key)) ? defaultValue : getMetaInfo().get(key);
    }

    public void setKey(String key, String value) {
        getMetaInfo().put(key, value);
    }

    public String getCategory() {
        return getKey(CATEGORY_KEY);
    }

    public void setCategory(String category) {
        // Example: setCategory("") stores "default" under the "category" key.
        setKey(CATEGORY_KEY, StringUtils.isEmpty(category) ? DEFAULT_CATEGORY_KEY : category);
    }

    public String getClassifier() {
        return getKey(CLASSIFIER_KEY);
    }

    /**
     * The parts are joined by buildClassifier; if the joined result is empty, "default" is stored
     * instead.
     */
    public void setClassifier(String... classifications) {
        String classifier = buildClassifier(classifications);

        setKey(CLASSIFIER_KEY, StringUtils.isEmpty(classifier) ? DEFAULT_CLASSIFIER_KEY : classifier);
    }

    public static String buildClassifier(String... classifier) {
        // Uses ArrayUtils.join with '$' as separator. UrlDataBuilder.withClassifier uses the same
        // join, so both paths produce matching classifier strings.
        return ArrayUtils.join(classifier, '$');
    }

    @Override
    public String toString() {
        return StringUtils.format("RegisterData[metaInfo:[{}], data:[{}]].", JsonUtils.stringify(metaInfo),
                JsonUtils.stringify(dataMap));
    }
}
