package veltetra;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
* Clase para la generacion de la firma para peticion al webservice de Amazon
* de acuerdo con el proceso descrito en la guia de referencia de Amazon.
*/

public class AmzFirmaAws4{
    
    /** definiciones de algoritmos a usar en la firma */
    /** algoritmo hash*/
    private final static String ALGORITMO_HASH        = "SHA-256";        
    /** algoritmo HMAC para firma*/
    private final static String ALGORITMO_HMAC        = "HmacSHA256";        
    /** algoritmo HMAC para firma de Amazon*/
    private final static String ALGORITMO_HMAC_AMZ    = "AWS4-HMAC-SHA256";    
    /** indica el tipo de peticion para la version 4 de la firma del webservice de Amazon*/
    private final static String TIPO_PETICION_AMZ     = "aws4_request";        
    /** indica la version para el proceso de firma del webservice de Amazon*/
    private final static String VERSION_SVC_AMZ       = "AWS4";            

    /***
     * generacion de la firma para peticion al webservice de Amazon
     * de acuerdo con el proceso descrito en la guia de referencia de Amazon.
     * @param cabeceras                Key-value de las cabeceras
     * @param metodoHttp            Metodo http a usar GET/POST
     * @param regionAmz                Region de servicio amazon
     * @param servicioAmz            Nombre del servicio
     * @param claveSecreta            Clave secreta de amazon
     * @param peticionJson            peticion json a amz
     * @return                        devuelve la firma
     * @throws RuntimeException        errores en el computo de la firma
     */
    public static String crearFirma(String cabeceras,                /** cabeceras de la peticion*/
                                    String metodoHttp,                 /** metodo http a usar POST */
                                    String regionAmz,                 /** region del servicio de amazon a usar*/
                                    String servicioAmz,                /** nombre del servicio de amazon a usar*/
                                    String claveSecreta,             /** clave secreta para firmar la peticion*/
                                       String peticionJson)             /** comando json a enviar por la peticiom*/
                                    throws RuntimeException            /** errores al generar la firma en tiempo de ejecucion*/
    {
        /*** array de cabeceras en la forma clave:valor*/
        String[] arregloCabeceras = cabeceras.split(",");

        /*** ordenar las cabeceras*/
        Arrays.sort(arregloCabeceras);

        /*** diccionario de las cabeceras ordenadas*/
        Map<String, String> mapCabeceras = new TreeMap<String, String>();
        for ( int iCabecera = 0; iCabecera < arregloCabeceras.length; iCabecera++)
        {
            // The split is only at the first colon, so values may contain further colons. An entry
            // with no colon gives -1 here, and substring then throws
            // StringIndexOutOfBoundsException. This loop runs before the try, so that exception is
            // not wrapped as a signing failure. An empty header string also ends up here, because
            // split returns one empty element.
            int iSeparador  = arregloCabeceras[iCabecera].indexOf(":");
            // Keys are lowercased before they go into the TreeMap, so the canonical header order
            // is by lowercase key. Headers that differ only in case collapse into one entry, and
            // the one that sorts last in the case-sensitive array wins.
            String clave    = arregloCabeceras[iCabecera].substring(0, iSeparador).toLowerCase();
            String valor    = arregloCabeceras[iCabecera].substring(iSeparador + 1);
            // The map must hold x-amz-date in the form yyyyMMdd'T'HHmmss'Z'. Without it, or
            // without the 'T', the date step inside the try fails and is rethrown as a
            // RuntimeException.
            mapCabeceras.put(clave, valor);
        }

        /****************************************************************/
        /* ************ generar la firma de la peticion *****************/
        /****************************************************************/
        try
        {
            /*****************************************/
            /*** fecha y hora de la firma */
            /*** etapa 1. crear una peticion canonica */
            /*****************************************/
            
            /*** fecha y hora de la peticion */
            String fechaHoraAmz    = mapCabeceras.get("x-amz-date");
            
            /*** fecha a usar en la  peticion */
            String fechaAmz        = fechaHoraAmz.substring(0, fechaHoraAmz.indexOf("T"));
            
            /*** crear la peticion canonica */
            String peticionCanonica = crearPeticionCanonica(mapCabeceras, metodoHttp, peticionJson);

            /********************************/
            /*** Etapa 2. Crear la cadena a firmar */
            /********************************/
            String cadenaFirmar = crearCadenaFirmar(fechaHoraAmz, fechaAmz, regionAmz, servicioAmz, peticionCanonica);
            
            /************************************/
            /*** Etapa 3. Calcular la firma */
            /************************************/
            /*** generar la clave de firma */
            byte[] claveFirmada = calcularClaveFirmada(regionAmz, servicioAmz, fechaAmz, claveSecreta);            
            /*** generar el HMAC con la cadena a firmar usando la clave */
            byte[] bFirma       = calcularHmacSha256(cadenaFirmar, claveFirmada);
            /*** convertir el HMAC a hexadecimal para devolver en la peticion */
            String firma        = convertirBytesToHex(bFirma);
                
            /*** devolver la firma */
            return firma;
        }
        catch ( NoSuchAlgorithmException nsaex )
        {
            /*** error de algoritmo en la generacion de la firma */
            throw new RuntimeException("Fallo al calcular firma, algoritmo no encontrado. ", nsaex);
        }
        catch ( InvalidKeyException ikex )
        {
            /*** error de clave invalida en la generacion de la firma */
            throw new RuntimeException("Fallo al calcular firma, clave invalida. ", ikex);
        }
        catch ( Exception ex )
        {
            /*** error de firma general/desconocido */
            throw new RuntimeException("Fallo al generar la firma. ", ex);    
        }
    
    }
    
    /*****************************************/
    /********** Metodos auxiliares **********/
    /*****************************************/
    /**
     * calcular el resumen en hexadecimal de una cadena
     *
     * @param cadena            el mensaje de entrada
     * @return el resultado del calculo SHA256 del mensaje en hex
     * @throws NoSuchAlgorithmException   algoritmo sha no existe
     * @throws Exception como lanza un throwable lo capturamos para tirar un runtimeexception
     */
    private static String calcularSha256Hex(String cadena) 
                                            throws NoSuchAlgorithmException, Exception
    {
        /*** obtener el hash SHA */
        MessageDigest encriptacion = MessageDigest.getInstance(ALGORITMO_HASH);

        /*** generar el hash de la cadena de entrada */
        byte[] hash = encriptacion.digest(cadena.getBytes(StandardCharsets.UTF_8));

        /*** convertir los valores del hash a hexadecimal */
        String resultado = convertirBytesToHex(hash);

        // The SHA-256 digest is 32 bytes, so this is always 64 lowercase hex characters.
        return resultado;
    }
    
    /**
     * convertir un arreglo de bytes a format hexadecimal
     *
     * @param bytes        arreglo de bytes
     * @return el arreglo de bytes en formato hexadecimal
     * @throws Exception como lanza un throwable lo capturamos para tirar un runtimeexception
     */
    private static String convertirBytesToHex(byte[] bytes)
                                                throws Exception
    {
        StringBuffer resultado = new StringBuffer();
        // Each byte is masked to 0..255 and raised by 0x100, so it always prints as three hex
        // digits; substring(1) drops the leading 1 and keeps the zero padding. For example, 0x0A
        // gives 266, which is "10a" and becomes "0a", and -1 gives 511, which is "1ff" and becomes
        // "ff".
        for ( byte b : bytes )
        {
            /**
             * * convertir a hexadecimal y concatenar */
             resultado.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        
        // The output has two lowercase hex characters per input byte, because Integer.toString
        // with radix 16 uses lowercase, so a 32-byte digest yields 64 characters.
        return resultado.toString();
    }
    
    /**
     * Crear la peticion canonica con las cabeceras y la carga de datos
     * @param mapCabeceras    las cabeceras en formato clave:valor
     * @param metodoHttp    GET/POST
     * @param peticionJson    el contenido de la peticion en JSON
     * @return la peticion canonica
     * @throws NoSuchElementException  si no encuentra elementos
     * @throws IllegalStateException    algun elemento no cumple con el formato esperado
     * @throws Exception                otros errores no esperados
     */
    private static String crearPeticionCanonica(Map<String, String> mapCabeceras,        /** mapa de cabeceras */
                                                String metodoHttp,                         /** metodo GET/POST */
                                                String peticionJson)                    /** comando json a enviar por la peticion*/
                                                throws NoSuchElementException,            /** error al recorrer los elementos del mapa de cabeceras*/
                                                    IllegalStateException,                /** errores en el formato de la peticion*/
                                                    Exception                            /** otros errores no esperados*/
    {
        /*** peticion canonica */
        StringBuffer peticionCanonica = new StringBuffer();
        
        /*** metodo http (POST)*/
        peticionCanonica.append(metodoHttp.toUpperCase()).append("\n");
        
        /*** url canonica (no se usa en esta version) */
        peticionCanonica.append("/").append("\n");
        
        /*** url de recursos (no se usa en esta version) */
        peticionCanonica.append("").append("\n");
        
        /*** cabeceras firmadas en formato clave;clave;clave;clave...n */
        StringBuffer cabecerasFirmadas = new StringBuffer();
        
        /*** recorrer las cabeceras y agregarlas a la peticion */
        for ( Iterator<Map.Entry<String, String>> itMapCabeceras = mapCabeceras.entrySet().iterator(); itMapCabeceras.hasNext();)
        {
            // Every header in the map is signed, in ascending key order, because the TreeMap
            // iterates sorted.
            Map.Entry<String, String> eCabecera = itMapCabeceras.next();
            String key       = eCabecera.getKey();
            // Only leading and trailing whitespace is removed from the value; inner runs of spaces
            // are kept as they are.
            String value     = eCabecera.getValue().trim();
            peticionCanonica.append(key).append(":").append(value).append("\n");
            cabecerasFirmadas.append(key);
            /*** si hay mas cabeceras por procesar agregar delimitador ; */
            if ( itMapCabeceras.hasNext() )
            {
                // The separator goes only between keys, so the signed header list never ends in a
                // semicolon.
                cabecerasFirmadas.append(";");
            }
        }
        
        // The last header line already ends in a newline, so this adds the empty line that closes
        // the canonical header block.
        peticionCanonica.append("\n");
        peticionCanonica.append(cabecerasFirmadas).append("\n");
        // The payload is hashed as UTF-8 bytes; a null peticionJson fails here and is rethrown by
        // crearFirma as a RuntimeException.
        peticionCanonica.append(calcularSha256Hex(peticionJson));
        
        /*** retornar la peticion canonica */
        return peticionCanonica.toString();
    }
    
    /**
     * Crear la cadena que se firmara con la clave privada usando el algoritmo HMAC
     *
     * @param fechaHoraAmz        fecha y hora de la peticion  en formato yyyymmddtHHmmssZ
     * @param fechaAmz            fecha amazon solo en formato yyyymmdd
     * @param regionAmz            region de amazon
     * @param servicioAmz        nombre del servicio
     * @param peticionCanonica  peticion canonica a firmar
     * @return la cadena a firmar
     * @throws Exception        otros errores no esperados
     */
    private static String crearCadenaFirmar(String fechaHoraAmz, 
                                            String fechaAmz,                
                                            String regionAmz,
                                            String servicioAmz,
                                            String peticionCanonica)    
                                            throws Exception
    {
        // The string to sign has four lines: algorithm, timestamp, scope and the hash of the
        // canonical request, with no trailing newline.
        StringBuilder cadenaFirmar = new StringBuilder();
        
        /*** nombre del algoritmo a firmar*/
        cadenaFirmar.append(ALGORITMO_HMAC_AMZ).append("\n");
        
        /*** fecha de la peticion  (YYYYMMDDTHHmmss) */
        cadenaFirmar.append(fechaHoraAmz).append("\n");
        
        /*** ambito */
        cadenaFirmar.append(fechaAmz).append("/");            
        // The scope must list date, region, service and aws4_request in the same order that
        // calcularClaveFirmada chains its HMAC steps, or the two sides of the signature will not
        // match.
        cadenaFirmar.append(regionAmz).append("/");
        cadenaFirmar.append(servicioAmz).append("/");
        cadenaFirmar.append(TIPO_PETICION_AMZ).append("\n");            
        
        /*** hash de la peticion canonica */
        String canonicalRequestHex = calcularSha256Hex(peticionCanonica);
        
        /*** concatenar el hash a la cadena a firmar */
        cadenaFirmar.append(canonicalRequestHex);
        
        return cadenaFirmar.toString();
    }
    
    /**
     * Calcular la clave de firma en bytes
     *
     * @param regionAmz            region de amazon
     * @param servicioAmz        nombre del servicio de amazon
     * @param fechaAmz            fecha de la peticion
     * @param claveSecreta        clave secreta para firmar
     * @return la clave de la firma en bytes
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws Exception                otros errores no esperados
     */
    private static byte[] calcularClaveFirmada(String regionAmz, 
                                                String servicioAmz, 
                                                String fechaAmz, 
                                                String claveSecreta)
                                        throws NoSuchAlgorithmException, 
                                                InvalidKeyException, 
                                                Exception
    {        
        // Each HMAC output becomes the key for the next step, so the chain is fixed: secret, then
        // date, region, service and aws4_request. Reordering the steps changes the key.
        /*** AWS4 + secreto */
        byte[] bSecretaClave = (VERSION_SVC_AMZ + claveSecreta).getBytes(StandardCharsets.UTF_8);
        
        /*** firmar la fecha yyyymmdd con el secreto */
        byte[] bClaveFecha = calcularHmacSha256(fechaAmz, bSecretaClave);
        
        /*** firmar la region con la clave a partir de la fecha */
        byte[] bClaveRegion = calcularHmacSha256(regionAmz, bClaveFecha);
        
        /*** firmar el servicio con la clave a partir de la region */
        byte[] bClaveServicio = calcularHmacSha256(servicioAmz, bClaveRegion);
        
        /*** tipo de version a usar en la firma de amazon (aws4_request constante) */
        byte[] claveFirmada = calcularHmacSha256(TIPO_PETICION_AMZ, bClaveServicio);
       
        // The 32-byte result depends only on date, region, service and secret, so it is the same
        // for every request with the same date and scope.
        return claveFirmada;
    }
    
    /**
     * calculo del Codigo de autentificacion de mensaje
     *
     * @param mensaje mensaje en string
     * @param clave clave
     * @return HMACSHA256 mensaje y clave la firma en bytes
     * @throws NoSuchAlgorithmException		algoritmo sha no existe
     * @throws InvalidKeyException			clave invalida
     * @throws Exception 					por ser throwable
     */
    private static byte[] calcularHmacSha256(String mensaje, byte[] clave) 
        throws NoSuchAlgorithmException, InvalidKeyException, Exception
    {
        // A new Mac is obtained on every call, so no state is shared between calls or threads.
        Mac msgCodigoAutentica = Mac.getInstance(ALGORITMO_HMAC);
        // SecretKeySpec rejects an empty key, but none reaches it here: the first key is at least
        // the four bytes of "AWS4", and every later key is a 32-byte HMAC output.
        msgCodigoAutentica.init(new SecretKeySpec(clave, ALGORITMO_HMAC));
        return msgCodigoAutentica.doFinal(mensaje.getBytes(StandardCharsets.UTF_8));
    }
    
    /***
     * obtener el tamano en bytes del mensaje
     * @param mensaje    mensaje 
     */
    public static int obtenerTamanoBytes(String mensaje) throws Exception
    {
        // This counts UTF-8 bytes, not characters. For example, "ñ" is one char but two bytes, so
        // the result can exceed mensaje.length().
        return mensaje.getBytes(StandardCharsets.UTF_8).length;
    }
    
}
