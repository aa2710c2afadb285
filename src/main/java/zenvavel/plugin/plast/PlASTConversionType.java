/*
 * Four PlAST conversion types, each with a display id for PlASTProjectItem.toString, a short id
 * and a name length limit. Ordinals double as combo box indexes and as saved-project values, so
 * the constant order must stay fixed.
 */
package zenvavel.plugin.plast;

/**
 * Conversion type for the PlAST plugin
 */
public enum PlASTConversionType {

    AST_AST("[AST]","ast_ast",20),
    AST_BUT("[BUT]","ast_but",20),
    UM("[UM]","um",32),
    ATT("[ATT]","att",40);
    private final String id;
    private final String shortId;
    private final int maxNameLength;

    private PlASTConversionType(String id, String shortId, int maxLength) {
        this.id = id;
        this.maxNameLength = maxLength;
        this.shortId = shortId;
    }

    String getId() {
        return id;
    }

    String getShortId() {
        return shortId;
    }

    int getMaxNameLength() {
        return maxNameLength;
    }
}
