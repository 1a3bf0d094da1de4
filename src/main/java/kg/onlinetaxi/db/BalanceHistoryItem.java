/*
 * ObjectBox entity for one balance change: its kind, explanation text, amount kept as a string,
 * date and tariff id. The kind is stored as its integer code through StatusConverter.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;

import java.util.Date;

@Entity
public class BalanceHistoryItem {
    /**
     * Left at 0 for a new record; ObjectBox assigns the id when the object is first put.
     */
    @Id
    public
    long id;
    public enum Status {
        ADD(0),
        SUBTRACT(1),
        ORDER_COMMISSION(2),
        DAILY_COMMISSION(3);

        private int code;

        public int getCode() {
            return code;
        }
        public void setCode(int code) {
            this.code = code;
        }

        Status(int code) {
            this.code = code;
        }
    }

    @Convert(converter = StatusConverter.class,dbType = Integer.class)
    public Status status = null;
    public String explainText = "";
    public String summ = "";
    public Date date = null;
    public int tariff_id = 0;

    /**
     * Maps codes both ways: a null column stays null, and a code that matches no constant, such as
     * 7, reads back as ADD instead of failing.
     */
    public static class StatusConverter implements PropertyConverter<Status, Integer> {


        @Override
        public Status convertToEntityProperty(Integer databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            for (Status type : Status.values())  {
                // databaseValue is unboxed here; it cannot be null at this point because of the
                // check above.
                if (type.code == databaseValue) {
                    return type;
                }
            }
            return Status.ADD;
        }

        @Override
        public Integer convertToDatabaseValue(Status entityProperty) {
            return entityProperty == null ? null : entityProperty.code;
        }
    }

    public BalanceHistoryItem() {

    }

    public BalanceHistoryItem(BalanceHistoryItem.Status status, String explainText, String summ, Date date, int tariff_id) {
        this.status = status;
        this.explainText = explainText;
        this.summ = summ;
        this.date = date;
        this.tariff_id = tariff_id;

    }
}
