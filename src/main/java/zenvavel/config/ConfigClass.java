/*
 * Groups configuration entries under an id and a display name, keeping basic and advanced entries
 * in two separate lists that the preferences UI shows as separate tabs and that loading and saving
 * read together through getAllEntries.
 */
package zenvavel.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigClass {
    private final String id;
    private final String name;
    
    private final ArrayList<AbstractConfigEntry> basicEntries;
    private final ArrayList<AbstractConfigEntry> advancedEntries;
    
    public ConfigClass(String id, String name) {
        this.id = id;
        this.name = name;
        basicEntries = new ArrayList<>();
        advancedEntries = new ArrayList<>();
    }
    
    /**
     * Builds a new list on each call, with basic entries first and advanced entries after them.
     * Changing the returned list does not change this class.
     */
    public List<AbstractConfigEntry> getAllEntries() {
        ArrayList<AbstractConfigEntry> retList = new ArrayList<>();
        retList.addAll(basicEntries);
        retList.addAll(advancedEntries);
        return retList;
    }
    
    /**
     * Returns the internal list itself, unlike getAllEntries, so anything added through it becomes
     * a basic entry.
     */
    public List<AbstractConfigEntry> getBasicEntries() {
        return basicEntries;
    }
    
    public List<AbstractConfigEntry> getAdvancedEntries() {
        return advancedEntries;
    }

    public void addEntry(AbstractConfigEntry entry) {
        basicEntries.add(entry);
    }

    public void addAdvancedEntry(AbstractConfigEntry entry) {
        advancedEntries.add(entry);
    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
