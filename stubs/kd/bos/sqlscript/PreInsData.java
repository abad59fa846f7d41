// Stand-in for the host platform: the XML of pre-inserted data: tables of rows of named columns.
package kd.bos.sqlscript;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "PreInsData")
public class PreInsData {
    @XmlElement(name = "Table")
    public List<Table> tables = new ArrayList<>();

    /** A table's rows; pk names the column that identifies a row. */
    public static class Table {
        @XmlAttribute
        public String name;
        @XmlAttribute
        public String pk;
        @XmlElement(name = "Row")
        public List<Row> rows = new ArrayList<>();
    }

    public static class Row {
        @XmlElement(name = "Column")
        public List<Column> columns = new ArrayList<>();
    }

    /** A column's value; a null value is written as the attribute null="true". */
    public static class Column {
        @XmlAttribute
        public String name;
        @XmlAttribute(name = "null")
        public Boolean isNull;
        @XmlValue
        public String value;
    }
}
