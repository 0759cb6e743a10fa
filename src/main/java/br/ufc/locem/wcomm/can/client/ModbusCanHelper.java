package br.ufc.locem.wcomm.can.client;

import net.pelmevia.wcomm.modbus.ModbusADU;
import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.NegativeConfirmationException;

/**
 * Classe responsavel por realizar "adaptação" de um protocolo a outro
 *
 */
public class ModbusCanHelper extends ModbusHelper
{
    private final CanMaster protocol; 

    /**
     * Construtor da classe
     * @param protocol - protocolo mestre
     */
    public ModbusCanHelper(CanMaster protocol)
    {
        this.protocol = protocol;
    }
    
    /**
     * Conectar com algum dispositivo
     * @throws Exception lança as exceções de conexão.
     *  
     */
    @Override
    public void connect() throws Exception
    {
        protocol.connect();
    }

    /**
     * Verifica se está conectado
     * @return - se estiver conectado retorna true 
     */
    @Override
    public boolean isConnected() 
    {
        return protocol.isConnected();
    }
    
    /**
     * Desconectar de algum dispositivo
     * 
     */
    @Override
    public void disconnect()
    {
        protocol.disconnect();
    }
    
    /**
     * Método que realiza a troca de requisição e confirmação com o dispositivo
     * @param requestPDU - object, PDU da requisição
     * @return - o PDU da confirmação
     * @throws NegativeConfirmationException - caso queira lançar uma confirmação de 
     * algum tipo de operação
     */
    @Override
    protected ModbusPDU handshaking(ModbusPDU requestPDU) throws NegativeConfirmationException
    {
        ModbusADU confirmationADU;
        
        // Locks on the shared CanMaster, so handshakes are serialised with any other code
        // synchronising on the same object.
        synchronized (protocol)
        {
            confirmationADU = protocol.handshaking(requestPDU);
        }

        // A null confirmation ADU would throw NullPointerException here.
        return confirmationADU.getPDU();
    }
    
    /**
     * Pega a instancia do protocolo Can
     * @return - object, instância do protocolo
     */
    @Override
    public CanMaster getProtocol(){
        return protocol;
    }

}
