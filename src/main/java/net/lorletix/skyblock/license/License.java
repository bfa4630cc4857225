package net.lorletix.skyblock.license;

import java.time.LocalDate;

/**
 * The content of a verified licence key.
 *
 * @param holder  who the licence was issued to
 * @param expires the last day the licence is valid
 */
public record License(String holder, LocalDate expires) {
}
