package kd.bos.kflow.enums;

/**
 * Which rows of an entry a delete removes: all, those a filter selects, or those a row expression
 * names.
 */
public enum DeleteEntryCondition {
    ALL(0), CUSFILTER(1), ROWS(2);

    private final int value;

    DeleteEntryCondition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeleteEntryCondition forValue(int value) {
        for (DeleteEntryCondition condition : values()) {
            if (condition.value == value) {
                return condition;
            }
        }
        throw new IllegalArgumentException("delete condition " + value);
    }
}
