/*
 * Declares an empty class with no members, state or behaviour.
 */
package jaldalix.optional.screenrecord

class ScreenRecordPlaceholder
