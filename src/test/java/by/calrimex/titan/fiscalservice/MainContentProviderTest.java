package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** A query as the cash-register app makes it, through the provider that the manifest declares. */
public class MainContentProviderTest extends StandInTest {

    @Test
    public void withNoTokenPluggedInACommandAnswersTheUsbCheck() {
        token.unplug();
        assertArrayEquals(new Object[] {2, "СКО не подключен"}, query("{\"cmd\": \"fiscal_service_info\"}"));
    }

    @Test
    public void aSelectionThatIsNotJsonIsRefused() throws Exception {
        allowUsb();
        assertArrayEquals(new Object[] {2, "Запрос не является валидным JSON объектом"}, query("fiscal_service_info"));
    }
}
