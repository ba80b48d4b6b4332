package gui;

/**
 * The callers' second name for UiResources: the same static members, one class.
 */
public class UiUtil extends UiResources {
}
