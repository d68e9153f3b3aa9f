/*
 * Continuation object for loadCatalog: the fields keep its locals and last result, and i stores
 * the resumed value, sets the top bit of flags, then calls loadCatalog again with this object.
 */
package app.bookdetail;

import o6.c_2;

public final class ContinuationState extends c_2 {
    public final QBooksFragment outer;
    public String query;
    public String token;
    public String cursor;
    public int flags;
    public QBooksFragment owner;
    public Object result;

    public ContinuationState(QBooksFragment bookListFragment, c_2 completion) {
        super(completion);
        this.outer = bookListFragment;
    }

    @Override
    public final Object i(Object result) {
        this.result = result;
        this.flags |= 0x80000000;
        return outer.loadCatalog(null, null, null, this);
    }
}
