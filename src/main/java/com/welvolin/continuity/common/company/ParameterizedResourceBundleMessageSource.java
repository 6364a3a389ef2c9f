/*
 * Message source that, as each properties file is loaded, replaces ${key} placeholders in its
 * values with entries from the configured parameters map. The substitution is done once per load,
 * so the cached messages already hold the parameter values before any message formatting.
 */
package com.welvolin.continuity.common.company;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;

public class ParameterizedResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {

    private Map<String, String> parameters;

    @Required
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Scans left to right: text up to each ${ is copied, the name up to the next } is looked up,
     * and scanning resumes after the }. For "Welcome to ${name}!" with name=Foo, start=11 and
     * end=17 copy "Welcome to " and then Foo, lastPos becomes 18, and the tail "!" is appended.
     * Inserted values are not scanned again.
     */
    private String replaceAll(String template) {

        StringBuffer sb = new StringBuffer();

        int lastPos = 0;
        int start = -1, end = -1;
        String key, value;

        do {
            start = template.indexOf("${", lastPos);
            end = template.indexOf("}", start);
    
            if (start != -1 && end != -1) {
                sb.append(template.substring(lastPos, start));
                key = template.substring(start + 2, end);
                value = this.parameters.get(key);
                sb.append(value);
    
                lastPos = end + 1;
            }        
        } while (start != -1 && end != -1);

        sb.append(template.substring(lastPos));

        return sb.toString();
    }

    @Override
    protected Properties loadProperties(Resource resource, String filename) throws IOException {
        
        Properties properties = super.loadProperties(resource, filename);
        
        Set<Map.Entry<Object, Object>> entries = properties.entrySet();
        Iterator<Map.Entry<Object, Object>> it = entries.iterator();
        Map.Entry entry;
        String value;
        while (it.hasNext()) {
            entry = it.next();
            value = entry.getValue().toString();
            if (value.contains("${")) {
                value = replaceAll(value);
                properties.setProperty(entry.getKey().toString(), value);
            }
        }

        return properties;
    }
}
