/*
 * Reuses the LoginActivity screen unchanged and declares no members.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

public class TvLoginActivity extends LoginActivity {
}
