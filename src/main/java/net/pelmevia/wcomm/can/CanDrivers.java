package net.pelmevia.wcomm.can;

import net.pelmevia.wcomm.deviceconnections.CommCanDrivers;

import org.json.JSONArray;
import org.json.JSONObject;

public class CanDrivers implements CommCanDrivers {
    
    /**
     * Retorna todos os drivers de Can existentes, 
     * seus respectivos nomes e todos os seus drivers de hardware
     * @return - JSONArray, objeto que contém o nome de cada driver de Can, 
     * e todos os seus drivers de hardware
     */
    @Override
    public JSONArray findCanDriverAndHardwares() {
        String[] driverNames = CanProvider.getAllInstanceNames();
        JSONArray drivers = new JSONArray();
        
        //VERIFICA SE HÁ DRIVERS RETORNADOS
        if(driverNames.length >= 1){
            // Each name is resolved with findByName, not through getInstance, so the shared
            // provider and its open port are left as they are.
            for(String driverName:driverNames){
                JSONObject driver = new JSONObject();
                CanProvider provider = CanProvider.findByName(driverName).orElse(null);
                // When the provider cannot be had, the entry still lists the name, but has no
                // "hdw" key.
                if (provider != null){
                    String[] hardwares = provider.getDrivers();
                    driver.put("hdw", new JSONArray(hardwares));
                }
                driver.put("name",driverName);
                drivers.put(driver);
            }
        }
        return drivers;
    }
}
