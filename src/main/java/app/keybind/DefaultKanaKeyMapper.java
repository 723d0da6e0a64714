/*
 * Adds nothing, so it behaves exactly like HiraganaKeyMapper under another name.
 */
package app.keybind;

public class DefaultKanaKeyMapper extends HiraganaKeyMapper {
}
