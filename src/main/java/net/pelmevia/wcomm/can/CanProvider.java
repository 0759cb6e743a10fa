package net.pelmevia.wcomm.can;

import br.ufc.locem.wcomm.can.client.CanJna;

import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Classe responsável por criar e fornerce a instancia da classe CanProvider, e consequentemente
 * a interface CanJNA 
 *  
 * 
 */
public abstract class CanProvider implements CanJna {

    private static CanProvider INSTANCE;
    
    /**
     * Esse método cria a instancia da classe CanProvider
     * @param driverName - nome do driver Can (Socket CAN por exemplo)
     * @return - Null ou a instacia da classe CanProvider
     */
    public synchronized static CanProvider getInstance(String driverName){
        // Names are compared case-insensitively. A null driverName throws NullPointerException.
        if(INSTANCE == null || !INSTANCE.name().toUpperCase().equals(driverName.toUpperCase())) {
            Optional<? extends CanProvider> instance = findByName(driverName);

            // When no provider matches, the previous INSTANCE is returned unchanged. It may be
            // null or have a different name.
            if (instance.isEmpty()) {
                Logger.getLogger(CanProvider.class.getName()).log(Level.SEVERE, "Provider driver {0} not found!", driverName);
            } else {
                // An unsupported provider is skipped the same way, so the caller again gets the
                // old instance.
                if(isInstanceSupportedByPlatform(instance.get())){
                    // An open port on the old provider is stopped before it is replaced, so only
                    // one provider holds the port.
                    if(INSTANCE != null && (INSTANCE.isOpenPort()) ){
                        INSTANCE.startStop(false);
                    }
                    INSTANCE = instance.get();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Procura no Lookup o provedor com o nome dado, sem diferenciar maiúsculas e minúsculas
     * @param driverName - nome do driver Can
     * @return - o provedor encontrado, ou vazio
     */
    static Optional<? extends CanProvider> findByName(String driverName) {
        Collection<? extends CanProvider> providers = Lookup.getDefault().lookupAll(CanProvider.class);
        return providers
                .stream()
                .filter( p -> p.name().toUpperCase().equals(driverName.toUpperCase()))
                .findFirst();
    }
    
    /**
     * Valida se a plataforma (arquitetura e sistema operacional) é suportado para a 
     * instância obtida como parâmetro
     * @param instance - CanProvider
     * @return - true se a instancia obtida é suportada, caso contrário, false
     */
    private static boolean isInstanceSupportedByPlatform(CanProvider instance) {
        boolean isSupported = false;
        boolean os;
        switch (Platform.getOSType()) {
            case Platform.LINUX:
                os = instance.isLinuxSupported();
                break;
            case Platform.WINDOWS:
                os = instance.isWindowsSupported();
                break;
            default:
                os = false;
                break;
        }
        // A 64-bit platform needs only OS support; a 32-bit one also needs isX86Supported.
        boolean architecture = true;
        if (!Platform.is64Bit()) {
            architecture = instance.isX86Supported();
        }
        if (os && architecture) {
            isSupported = true;
        }
        return isSupported;
    }
    
    /**
     * Retorna os nomes dos provedores suportados pela plataforma
     * @return - String[], os nomes
     */
    protected synchronized static String[] getAllInstanceNames(){
        List <String> driverList = new ArrayList<>();
        Collection<? extends CanProvider> providers = Lookup.getDefault().lookupAll(CanProvider.class);
        for (CanProvider instance : providers) {
            // Only platform-supported providers are listed, so every listed name can be selected
            // by getInstance.
            if (isInstanceSupportedByPlatform(instance)) {
                driverList.add(instance.name());
            }
        }
        return driverList.toArray(new String[0]);
    }
    
    /**
     * Valida se o provedor suporta Linux
     * @return - true se suporta Linux
     */
    public abstract boolean isLinuxSupported();
    
    /**
     * Valida se o provedor suporta Windows
     * @return - true se suporta Windows
     */
    public abstract boolean isWindowsSupported();
    
    /**
     * Valida se o provedor suporta a arquitetura X86
     * @return - true se suporta X86
     */
    public abstract boolean isX86Supported();
    
    /**
     * Verifica o nome
     * @return - String, o nome
     */
    public abstract String name();
}
