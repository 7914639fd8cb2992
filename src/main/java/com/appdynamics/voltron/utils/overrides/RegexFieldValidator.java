package com.appdynamics.voltron.utils.overrides;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class enables validating strings which are intended to be used as a regular expression.
 */
public class RegexFieldValidator implements FieldOverrider {
    /**
     * Validates only: the field is never changed and prevOverride is always passed through. It
     * checks originalValue, the field's value as read before overriding, and prevOverride, the
     * value that an earlier overrider puts in its place.
     */
    @Override
    public String getDataFor(Field field, Object originalValue, String prevOverride, Object target) {
        RegexValidation annotation = field.getAnnotation(RegexValidation.class);
        if (annotation != null) {
            validateSyntax(prevOverride, field);
            // Values of other types, and null values, are ignored.
            if (originalValue instanceof String) {
                validateSyntax(originalValue.toString(), field);
            }

            else if (originalValue instanceof Map) {
                // Raw cast, so keys and values are not checked here; a value that is not a String
                // surfaces in validateMapSyntax.
                Map<String, String> regexMap = (Map) originalValue;
                validateMapSyntax(regexMap, field);
            }
        }
        return prevOverride;
    }

    /**
     * Compiles the regular expression so that its syntax gets checked.
     * @param regex regular expression which is gotten by the annotated string
     * @param field the field which is used to populate the regex
     * @throws IllegalArgumentException if the regex is not syntactically correct then we will throw an exception
     */
    @VisibleForTesting
    void validateSyntax(String regex, Field field) throws IllegalArgumentException {
        // A null or empty regex counts as valid.
        if(regex == null || regex.length() == 0){
            return;
        }
        try{
            Pattern.compile(regex);
        } catch(PatternSyntaxException regexSyntax){
            throw new IllegalArgumentException("The regular expression for the field: " + field.getName() + ", contains errors: " + regex);
        }
    }

    /**
     * Iterates through the map and validates each non-empty value as a regular expression.
     * @param map mapping of keys to regular expressions
     * @param field the field which holds the map
     * @throws IllegalArgumentException if a value is not a syntactically correct regex or the map holds other types
     */
    @VisibleForTesting
    void validateMapSyntax(Map<String, String> map, Field field) throws IllegalArgumentException {
        if(map.size() > 0){
            for(Map.Entry<String, String> entry : map.entrySet()){
                try{
                    // Null or empty entries are skipped. A value that is not a String fails the
                    // implicit cast from getValue() and is reported by the generic catch below.
                    if(entry.getValue() == null || entry.getValue().length() == 0){
                        continue;
                    }
                    Pattern.compile(entry.getValue());
                } catch(PatternSyntaxException regexSyntax){
                    throw new IllegalArgumentException("The regular expression for field: " + field.getName() + " and entry: " + entry.getKey() + ", contains errors: " + entry.getValue());
                } catch (Exception e){
                    throw new IllegalArgumentException("Invalid class given to RegexValidation! Class is: "
                            + ((Map.Entry<?, ?>) entry).getValue().getClass().getName(), e);
                }
            }
        }

    }
}
