package unnamed;

public class Pair extends Node {

    public SettingsRecord first;
    public SettingsRecord second;

    public Pair(boolean dataIsBinary, SettingsRecord nameRecord, SettingsRecord metaRecord) {
        super(dataIsBinary);
        this.first = nameRecord;
        this.second = metaRecord;
    }

}
