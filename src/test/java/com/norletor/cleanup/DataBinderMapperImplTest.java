/*
 * Checks the generated data-binding mapper directly: BR ids map back to their field names, unknown
 * ids give null, no layout tag or view yields a layout id or binder, and collectDependencies lists
 * the androidx base-adapters mapper first and the commonui mapper second.
 */
package com.norletor.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-binding mapper's BR names, layout tags, binders and dependencies. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    private final DataBinderMapperImpl mapper = new DataBinderMapperImpl();

    @Test
    public void brIdsMapToTheirNames() {
        assertEquals("_all", mapper.convertBrIdToString(BR._all));
        assertEquals("columnListState", mapper.convertBrIdToString(BR.columnListState));
        assertEquals("vm", mapper.convertBrIdToString(BR.vm));
        // Ids with no entry, here 15 and -1, give null rather than throwing.
        assertNull(mapper.convertBrIdToString(15));
        assertNull(mapper.convertBrIdToString(-1));
    }

    @Test
    public void noLayoutsAndTwoDependencies() {
        assertEquals(0, mapper.getLayoutId(null));
        // Even a layout tag naming a fragment gives 0, because the mapper holds no layouts.
        assertEquals(0, mapper.getLayoutId("layout/fragment_cleanup_0"));
        assertNull(mapper.getDataBinder(null, new android.view.View(RuntimeEnvironment.getApplication()), 1));
        assertNull(mapper.getDataBinder(null, new android.view.View[0], 1));
        assertEquals(androidx.databinding.library.baseAdapters.DataBinderMapperImpl.class,
                mapper.collectDependencies().get(0).getClass());
        assertEquals(com.norletor.board.commonui.DataBinderMapperImpl.class,
                mapper.collectDependencies().get(1).getClass());
    }
}
