package NorvaNo;

import java.util.ArrayList;

/**
 * One row of a {@link TableBuilder}: the fields added between its begin and end, with the cells
 * and groups opened and closed inside it. A cell or group must be open before it is closed.
 */
class TableRow
{
    private final ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>();
    private EventInfo beginEvent;
    private EventInfo endEvent;
    private int cells;
    private boolean cellOpen;
    private int groupDepth;

    void begin(EventInfo eventInfo)
    {
        this.beginEvent = eventInfo;
    }

    void end(EventInfo eventInfo)
    {
        // A row can end only after every cell and group opened in it has closed. Otherwise the end
        // event is not kept.
        if (cellOpen || groupDepth > 0) {
            throw new IllegalStateException("The row ends with an open cell or group.");
        }
        this.endEvent = eventInfo;
    }

    void beginCell(EventInfo eventInfo)
    {
        if (cellOpen) {
            throw new IllegalStateException("A cell is already open.");
        }
        cellOpen = true;
    }

    void endCell(EventInfo eventInfo)
    {
        if (!cellOpen) {
            throw new IllegalStateException("No cell is open.");
        }
        cellOpen = false;
        // Only a closed cell is counted.
        cells++;
    }

    void beginGroup(EventInfo eventInfo)
    {
        // Groups may nest, so any depth may be opened. Each end must match an open group.
        groupDepth++;
    }

    void endGroup(EventInfo eventInfo)
    {
        if (groupDepth == 0) {
            throw new IllegalStateException("No group is open.");
        }
        groupDepth--;
    }

    void addField(FieldInfo field)
    {
        fields.add(field);
    }
}
