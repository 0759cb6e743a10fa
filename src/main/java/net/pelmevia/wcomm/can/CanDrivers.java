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
        String[] drivesName = CanProvider.getAllInstanceNames();
        JSONArray jsonObj = new JSONArray();
        
        //VERIFICA SE HÁ DRIVERS RETORNADOS
        if(drivesName.length >= 1){
            // Each name is resolved through getInstance, which may replace the shared provider and
            // stop an open port on the current one.
            for(String driverName:drivesName){
                JSONObject driver = new JSONObject();
                CanProvider provider = CanProvider.getInstance(driverName);
                // When the provider cannot be had, the entry still lists the name, but has no
                // "hdw" key.
                if (provider != null){
                    String[] hardwares = provider.getDrivers();
                    driver.put("hdw", new JSONArray(hardwares));
                }
                driver.put("name",driverName);
                jsonObj.put(driver);
            }
        }
        return jsonObj;
    }
}
