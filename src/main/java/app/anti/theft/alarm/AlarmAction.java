/*
 * Four modes passed when starting the alarm service; unplugging the headset passes Blocked.
 */
package app.anti.theft.alarm;

enum AlarmAction {
    Settings,
    Blocked,
    Cancel,
    None
}
