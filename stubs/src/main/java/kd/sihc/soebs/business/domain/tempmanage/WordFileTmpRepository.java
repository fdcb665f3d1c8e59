// Stand-in for the product-layer class kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository: the stored word templates (soebs_wordfiletmp).
package kd.sihc.soebs.business.domain.tempmanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class WordFileTmpRepository {
    private static final WordFileTmpRepository INSTANCE = new WordFileTmpRepository();

    public static WordFileTmpRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.load("soebs_wordfiletmp", pk);
    }
}
