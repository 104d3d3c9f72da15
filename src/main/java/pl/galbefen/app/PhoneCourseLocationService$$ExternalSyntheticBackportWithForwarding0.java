/*
 * Declares an empty final class with no fields or methods.
 */
package pl.galbefen.app;

public final class PhoneCourseLocationService$$ExternalSyntheticBackportWithForwarding0 {
}
