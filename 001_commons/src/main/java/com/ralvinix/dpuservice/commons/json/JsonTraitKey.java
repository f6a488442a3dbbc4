package com.ralvinix.dpuservice.commons.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A {@link JsonTraitKey} is an annotation used to identify the JSON key of a trait.
 */
@Target(value = {ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonTraitKey {
}
