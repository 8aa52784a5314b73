// Stand-in for the host platform's DataSet row layout: the columns in order, found by name ignoring case.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        this(new Field[names.length]);
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** The column index, -1 when there is none. */
    public int getFieldIndex(String name, boolean check) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (check) {
            throw new IllegalArgumentException("Field " + name + " not found in " + this);
        }
        return -1;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(int index) {
        return fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
