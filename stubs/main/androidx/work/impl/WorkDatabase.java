// Stand-in for androidx.work.impl.WorkDatabase (not served by the registries here): the work specs
// held in memory by its DAO.
package androidx.work.impl;

import model.WorkSpecDao;
import model.WorkSpecDao_Impl;

public class WorkDatabase {
    public final WorkSpecDao_Impl workSpecDao = new WorkSpecDao_Impl();

    public WorkSpecDao workSpecDao() {
        return workSpecDao;
    }
}
