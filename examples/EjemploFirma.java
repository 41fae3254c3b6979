import veltetra.AmzFirmaAws4;

/**
* Ejemplo de uso: firma una peticion con los seis argumentos de crearFirma
* (cabeceras, metodo http, region, servicio, clave secreta, peticion json)
* y muestra la firma y el tamano en bytes de la peticion.
*/
public class EjemploFirma
{
    public static void main(String[] args) throws Exception
    {
        /*** generar la firma de la peticion */
        String firma = AmzFirmaAws4.crearFirma(args[0], args[1], args[2], args[3], args[4], args[5]);

        /*** mostrar la firma y el tamano de la peticion */
        System.out.println("Firma: " + firma);
        System.out.println("Bytes: " + AmzFirmaAws4.obtenerTamanoBytes(args[5]));
    }
}
