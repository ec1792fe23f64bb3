/*
 * Loads the nomenclature after a BIN sign-in and checks the ids, the fields of one item, and that
 * the cache survives a failed refresh.
 */
package app.altalio.warehouse.data

import app.altalio.warehouse.AppContainer
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogDataTest {
    private lateinit var stub: BackendStub
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        freshContainer().let { (s, c) -> stub = s; container = c }
    }

    @Test
    fun nomenclatureLoadsWithEveryIdSpellingAndDropsItemsWithoutId() = runBlocking<Unit> {
        container.signIn().data()
        val items = container.getNomenclatureUseCase.refresh().data()
        // The five seed items come back in order, with ids differing only in their digit, 1 to 5.
        assertEquals((1..5).map { "6f1c2a10-000$it-4a5b-9c01-00000000000$it" }, items.map { it.id })
        val sugar = items[2]
        // For sugar (the third item) guid equals id, and code, unit and its single barcode are
        // filled in.
        assertEquals(listOf(sugar.id, "00-000003", "кг", listOf("4600000000031")), listOf(sugar.guid, sugar.code, sugar.baseUnitName, sugar.barcodes))
        assertEquals(items, container.getNomenclatureUseCase.getCached())

        // After a reset the session is gone, so refresh fails with "401" and leaves the previously
        // cached list unchanged.
        stub.reset()
        assertEquals("401", container.getNomenclatureUseCase.refresh().error().status)
        assertEquals(items, container.getNomenclatureUseCase.getCached())
    }
}
