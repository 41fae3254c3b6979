package veltetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
* Pruebas de la firma version 4 y del tamano en bytes de AmzFirmaAws4.
*/
public class AmzFirmaAws4Test
{
    /*** datos del vector de prueba publicado "post-vanilla" */
    private final static String CABECERAS     = "host:example.amazonaws.com,x-amz-date:20150830T123600Z";
    private final static String CLAVE_SECRETA = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";
    private final static String FIRMA_ESPERADA = "5da7c1a2acd57cee7505fc6676e4e544621c30862966e37dddb68e92efbe5d6b";

    /*** firma con region us-east-1 y servicio service */
    private static String firmar(String cabeceras, String metodoHttp, String peticionJson)
    {
        return AmzFirmaAws4.crearFirma(cabeceras, metodoHttp, "us-east-1", "service", CLAVE_SECRETA, peticionJson);
    }

    @Test
    public void firmaElVectorPostVanilla()
    {
        assertEquals(FIRMA_ESPERADA, firmar(CABECERAS, "POST", ""));
    }

    @Test
    public void normalizaCabecerasYMetodoYFirmaLaCarga()
    {
        /*** nombres en mayusculas y en otro orden */
        assertEquals(FIRMA_ESPERADA, firmar("X-Amz-Date:20150830T123600Z,HOST:example.amazonaws.com", "POST", ""));
        /*** valores con espacios alrededor */
        assertEquals(FIRMA_ESPERADA, firmar("host:  example.amazonaws.com ,x-amz-date:20150830T123600Z", "POST", ""));
        /*** metodo en minusculas */
        assertEquals(FIRMA_ESPERADA, firmar(CABECERAS, "post", ""));
        /*** la carga forma parte de la firma */
        assertNotEquals(FIRMA_ESPERADA, firmar(CABECERAS, "POST", "{}"));
    }

    @Test
    public void erroresDeEntrada()
    {
        /*** sin x-amz-date, o sin la T en ella: error envuelto con su causa */
        RuntimeException sinFecha = assertThrows(RuntimeException.class,
                                                 () -> firmar("host:example.amazonaws.com", "POST", ""));
        assertNotNull(sinFecha.getCause());
        RuntimeException sinT = assertThrows(RuntimeException.class,
                                             () -> firmar("host:example.amazonaws.com,x-amz-date:20150830", "POST", ""));
        assertNotNull(sinT.getCause());
        /*** cabecera sin dos puntos: excepcion sin envolver */
        assertThrows(StringIndexOutOfBoundsException.class,
                     () -> firmar("host,x-amz-date:20150830T123600Z", "POST", ""));
        /*** carga nula */
        assertNotNull(assertThrows(RuntimeException.class, () -> firmar(CABECERAS, "POST", null)).getCause());
    }

    @Test
    public void cuentaBytesUtf8() throws Exception
    {
        assertEquals(2, AmzFirmaAws4.obtenerTamanoBytes("ñ"));
        assertEquals(11, AmzFirmaAws4.obtenerTamanoBytes("{\"Limit\":2}"));
    }
}
