package fr.renrenix.rp.client.ui.engine.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a UI action method. The method must return {@code void} and may accept zero or one
 * {@link UiActionContext} argument.
 *
 * <p>Markup names an action explicitly with an ordinary attribute, for example
 * {@code action="confirm"}, which is matched against the annotation value.</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIAction {
    /**
     * Trimmed before use and must not be blank. It must be unique within the controller and not
     * yet registered in the registry.
     */
    String value();
}
