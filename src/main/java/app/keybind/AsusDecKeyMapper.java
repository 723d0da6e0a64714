/*
 * Keeps every mapping of AsusKeyMapper and changes only the reported layout name.
 */
package app.keybind;

public class AsusDecKeyMapper extends AsusKeyMapper {

    @Override
    public String getLayoutName() {
        return "asusdec";
    }
    
}
