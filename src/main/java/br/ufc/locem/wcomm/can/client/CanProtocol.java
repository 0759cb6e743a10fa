package br.ufc.locem.wcomm.can.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe responsavel pela configuração do CAN J1939 para transmissão no padrão MODBUS
 *
 */
public class CanProtocol {

	
	/*****************BAM REQUEST TO SEND - RTS***************************************************
    1 byte0 (1 byte)  - Control byte    = RTS - 16 DEC
    2 byte1 (2 bytes) - Message Size    = Low byte first, High second byte
    3 byte2 (1 byte)  - Qty Packages    
    4 byte3 (1 byte)  - Max Package Qty = FF (255)
    5 byte4 (1 byte)  - PGN byte alto
    6 byte5 (1 byte)  - PF
    7 byte6 (1 byte)  - PS
    *********************************************************************************************/
    
    /*******************Clear To Send***************************************************
    1 byte0 (1 byte)  - Control byte     = CTS - 17 DEC
    2 byte1 (1 byte)  - QTDE PACOTES
    3 byte2 (1 byte)  - PACOTE A SER ENVIADO 
    4 byte3 (2 bytes) - FFFF - RESERVED
    5 byte5 (1 byte)  - PGN byte alto
    6 byte6 (1 byte)  - PF
    7 byte7 (1 byte)  - PS
    *************************************************************************************/ 
    
    /*******************ABORT***************************************************
    1 byte0 (1 byte)  - Control byte     = ABORT - 255 DEC
    2 byte1 (1 byte)  - Reason
    3 byte2 (1byte)   - FF - RESERVED
    4 byte3 (1 byte)  - FF - RESERVED 
    5 byte4 (1 byte)  - FF - RESERVED
    6 byte5 (1 byte)  - PGN byte alto
    7 byte6 (1 byte)  - PF
    8 byte7 (1 byte)  - PS
    *************************************************************************************/ 
    
    /*******************BAM END OF MESSAGE ACKNOWLODGE***************************************************
    1 byte0 (1 byte)  - Control byte     = BAM END - 19 DEC
    2 byte1 (2 bytes) - Total Message Size (bytes)
    3 byte2 (1 byte)  - Qty Packages
    4 byte3 (1 byte)  - Reserved = FFh 
    5 byte4 (1 byte)  - PGN byte alto
    6 byte5 (1 byte)  - PF
    7 byte6 (1 byte)  - PS
    *************************************************************************************/ 
   
    /*******************BAM DATA - PACOTES POSTERIORES AOS COMANDOS***************************************************
    1 byte0 (1 byte)  - Seq Nr
    2 byte1 (7 bytes) - Data      
    *************************************************************************************/ 

    private final int source;                           //endereco do equipamento origem
    private final int destination;                      //endereco do equipamento destino
    private final int priority;                         //prioridade da mensagem

    //COMANDOS
    public static final byte TPCM_RTS           = 16;   //Pedido para enviar mensagem
    public static final byte TPCM_CTS           = 17;   //Pedido para receber mensagem
    public static final byte TPCM_ABORT         = -1;   //Abortar 
    public static final byte TPCM_END_OF_MSG    = 19;   //Fim de mensagem
    
    public static final byte MAX_QTY_FOR_CTS    = -1;   //Qtd de pacotes para CTS (ff)
    public static final byte DUMMY_BYTE         = -1;   //Byte genérico (ff)

    //Tempos para os TIMEOUTS
    public static final int TIMEOUT1    =  750; //zero ou um pouco mais (RTS até CTS)
    public static final int TIMEOUT2    = 1250; //mínimo 1250 (CTS até algum tipo de confirmação resp host (resp - solic))
    public static final int TIMEOUT3    = 1250; //mínimo 1250 (depois do 1º CTS até o primeiro Data packet)
    public static final int TIMEOUT4    = 1050; //mínimo 1050 (duração entre o último data Packet até a confirmação - break)
    public static final int TIMEOUTH    =  500; //limite de tempo entre pacotes
    public static final int TIMEOUTR    =  200; //tempo máximo para retransmissão
    
    //OUTROS
    public static final int PGN_CONTROL =  0xEC00 ;  //Byte[1] = PF e Byte[0] = PS (PGN)
    public static final int PGN_DATA    =  0xEB00 ;
    public static final int PGN_MODBUS  =  0xEF00 ;  

    //CODIGOS DE FUNCAO MODBUS

    public static final byte READ_COILS                     = 1;
    public static final byte READ_DISCRETE_INPUTS           = 2;
    public static final byte READ_HOLDING_REG               = 3;
    public static final byte READ_INPUT_REG                 = 4;
    
    public static final byte WRITE_SINGLE_COIL              = 5;
    public static final byte WRITE_SINGLE_REG               = 6;
    public static final byte WRITE_MULTI_COILS              = 15;
    public static final byte WRITE_MULTI_REG                = 16;
    
    public static final byte READ_DEVICE_IDENTIFICATION     = 43; //WEG
    public static final byte EXCHANGE_MODE                  = 71;
    public static final byte EXCHANGE_FILE                  = 66; //((PF PS FC SBFC / KEY))
    public static final byte WRITE_IN_DRIVE                 = 0;
    public static final byte READ_DRIVE                     = 1;
    public static final byte RUN_MODE                       = 67;
    public static final byte READ_WRITE                     = 72;
    
    public static final byte READ_WRITE_MODE_1              = 1;
    public static final byte READ_WRITE_MODE_2              = 2;
    public static final byte READ_WRITE_MODE_3              = 3;
    
    public static enum AbortReason {
        
        RESERVED_FOR_SAE_ASSINGMENT (0),
        MORE_THAN_ONE_CONNECTED_SESSION (1),
        SYSTEM_RESOURCES_NEEDED_ANOTHER_TASK (2),
        TIMEOUT_OCURRED (3),
        DATA_TRANSFER_IN_PROGRESS (4),
        MAXIMUM_RETRANSMIT_REQUEST_LIMIT_REACHED (5),
        UNEXPECTED_DATA_TRANSFER (6),
        BAD_SEQUENCE_NUMBER (7),
        DUPLICATE_SEQUENCE_NUMBER (8),
        MESSAGE_SIZE_LIMIT (9);
        
        private final int code;
        
        /**
         * Construtor da enumeração
         * @param code - o codigo da razão de abortar
         */
        AbortReason(int code) {
            this.code = code;
        }
        
        /**
         * retorna o código da razão de abortar
         * @return - inteiro, o código da razão de abortar
         */
        int code() {
            return this.code;
        }
    }
    
    /**
     * Construtor da classe
     * @param source - id do mestre
     * @param destination - id do escravo
     * @param priority - prioridade da mensagem
     */
    public CanProtocol(int source, int destination, int priority) {
    
        this.source = source;
        this.destination = destination;
        this.priority = priority;
    }

    /**
     * Retorna o destino da mensagem
     * @return inteiro, o destino da mensagem
     */
    public int getDestination() {
        
        return this.destination;
    }

    /**
     * Retorna a origem da mensagem
     * @return inteiro, origem da mensagem
     */
    public int getSource() {
        
        return this.source;
    }

    /**
     * Retorna a prioridade da mensagem
     * @return - inteiro, a prioridade da mensagem
     */
    public int getPriority() {
        
        return this.priority;
    }

    /**
     * Esse metodo realiza uma concatenacao do PGN, da prioridade, destino e origem
     * para a transmissao de um frame 
     * @param pgn - inteiro, numero de grupo de parametros do PDU 
     * @return - inteiro, o id do CAN completo onde PGN mais a Prioridade equivalem ao PDU-Format
     * mais o PDU-Specific
     */
    protected int buildCanId(int pgn){
        // Priority goes to bits 26 and up, the PGN shifted into bits 8 and up, and the source into
        // the low byte.
        int id = priority << 26; //3 bits
        id = id | (pgn<<8); //PRIORIDADE MAIS MODBUS FORMAT
        // The destination is ORed into bits 8 to 15, the same bits as the low byte of the shifted
        // PGN. With a PGN whose low byte is 0, that byte holds the destination.
        id = id | (destination<<8); //ONDE O MODBUS VAI
        id = id | source; //DE ONDE A MENSAGEM PARTIU
        return id;
    }
    
    /**********************************************************************************    
    ENVIAR DADOS COM RTS-CTS
    ***********************************************************************************/
    
    /**
     * Esse metodo constroi o frame comandoRTS
     * @param msg - vetor de bytes 
     * @param pgn - ignorado, o PGN MODBUS é sempre utilizado
     * @return - o array commandRTS montado com a mensagem MODBUS,
     */
    public ByteBuffer buildRTS(byte[] msg, int pgn) {
        
        // Prefixes the Modbus ID byte and the dummy bytes, so length and packet count describe the
        // padded message. For example, a 5-byte read-holding-register PDU becomes 1 + 3 + 5 = 9
        // bytes.
        msg = setIdAndDummy(msg);
        ByteBuffer commandRTS = ByteBuffer.allocate(8);
        commandRTS.put(TPCM_RTS);                                  //byte00 - RTS (16 CONTROL)
        // The byte order is switched only after the control byte, so it applies to the size short:
        // 9 goes out as 0x09, 0x00.
        commandRTS.order(ByteOrder.LITTLE_ENDIAN);                 
        commandRTS.putShort((short)msg.length);                    //byte 1 e 2 - Tamanho da mensagem (BAM = 7H da mensagem)
        // One packet per 7 data bytes, rounded up: 9 bytes gives 2 packets, 14 gives 2, and 15
        // gives 3.
        commandRTS.put((byte)Math.ceil(msg.length/7.0));           //qtde total de pacotes
        commandRTS.put(MAX_QTY_FOR_CTS);                           //qntPackCTS - max (255)
        // The pgn argument is overwritten, so every RTS carries the Modbus PGN.
        pgn = PGN_MODBUS;                                          //PGN sempre o do MODBUS
        // For 0xEF00 this gives PGN byte alto 0x00, PF 0xEF and PS 0x00.
        commandRTS.put((byte)((pgn >> 16) & 0xFF));       //PGN byte alto
        commandRTS.put((byte)((pgn >> 8) & 0xFF));               //PF
        commandRTS.put((byte)(pgn & 0xFF));      //PS
        
        // The buffer is returned full, with position 8 and not flipped. Callers must use array()
        // or flip() before reading it.
        return commandRTS;
    }
    
    /**
     * Esse metodo constroi o frame CTS
     * @param packageToSend - byte, o pacote a ser enviado
     * @param nextPackage - byte, o proximo pacote a ser enviado
     * @param pgn - ignorado, o PGN MODBUS é sempre utilizado
     * @return - o array commandCTS montado com a resposta
     */
    public ByteBuffer buildCTS(byte packageToSend, byte nextPackage, int pgn) {
        ByteBuffer commandCTS = ByteBuffer.allocate(8);
        // The CTS layout has two reserved 0xFF bytes, so the PGN bytes land in bytes 5 to 7 of the
        // 8-byte frame.
        commandCTS.put(TPCM_CTS);                       //byte 0 CONTROL - CTS (17)
        commandCTS.put(packageToSend);                  //quantidade de pacotes a serem enviados
        commandCTS.put(nextPackage);                    //N. do pacote a ser enviado (proximo)
        commandCTS.put(DUMMY_BYTE);                     //BLANKS J1939
        commandCTS.put(DUMMY_BYTE);                     //BLANKS J1939
        pgn = PGN_MODBUS;                               //PGN sempre o do MODBUS
        commandCTS.put((byte)((pgn >> 16) & 0xFF));       //PGN byte alto
        commandCTS.put((byte)((pgn >> 8) & 0xFF));               //PF
        commandCTS.put((byte)(pgn & 0xFF));      //PS
        return commandCTS;
    }
    
    /**
     * Esse metodo constroi o frame commandAbort
     * @param reason - byte, a razao pela a qual iremos abortar
     * @param pgn - ignorado, o PGN MODBUS é sempre utilizado
     * @return - o array commandAbort montado com o ABORT
     */
    public ByteBuffer buildAbort(byte reason, int pgn) {
        ByteBuffer commandAbort = ByteBuffer.allocate(8);
        // As a byte, -1 is sent as 0xFF, the abort control value.
        commandAbort.put(TPCM_ABORT);                           //byte 0 - CONTROL ABORT (255)
        commandAbort.put(reason);                               //(affected protocol)
        commandAbort.put(DUMMY_BYTE);                           //BLANKS J1939
        commandAbort.put(DUMMY_BYTE);                           //BLANKS J1939
        commandAbort.put(DUMMY_BYTE);                           //BLANKS J1939
        // The pgn argument is overwritten here too, so every abort names the Modbus PGN.
        pgn = PGN_MODBUS;                                       //PGN sempre o do MODBUS
        commandAbort.put((byte)((pgn >> 16) & 0xFF));       //PGN byte alto
        commandAbort.put((byte)((pgn >> 8) & 0xFF));               //PF
        commandAbort.put((byte)(pgn & 0xFF));      //PS
        return commandAbort;
    }

    /**
     * Esse metodo cria o frame commandEndOfMsgAsk
     * @param validBytesOfMessage - inteiro, tamanho da mensagem valida
     * @param totalPackages - inteiro, qtd total de pacotes
     * @param pgn - ignorado, o PGN MODBUS é sempre utilizado
     * @return o array commandEndOfMsgAsk com a mensagem de confirmação de 
     * que a mensagem foi toda recebida
     */
    public ByteBuffer endOfMsgAsk(int validBytesOfMessage, int totalPackages, int pgn) {
        ByteBuffer commandEndOfMsgAsk = ByteBuffer.allocate(8);
        commandEndOfMsgAsk.put(TPCM_END_OF_MSG);                    //byte 0 - CONTROL BAM EOM (19)
        // Little-endian applies only from the size short onward, which puts the low byte first in
        // bytes 1 and 2.
        commandEndOfMsgAsk.order(ByteOrder.LITTLE_ENDIAN);
        // The size and count are truncated by the casts: sizes above 65535 and counts above 255
        // wrap.
        commandEndOfMsgAsk.putShort((short)validBytesOfMessage);    //byte 1 e 2 - Tamanho da mensagem (BAM = 7H da mensagem)LOW BYTE FIRST
        commandEndOfMsgAsk.put((byte)totalPackages);                //qtd de pacotes enviados
        commandEndOfMsgAsk.put(DUMMY_BYTE);                         //BLANKS J1939

        // As in the other control frames, the PGN parameter is ignored in favour of PGN_MODBUS.
        pgn = PGN_MODBUS;                                           //PGN sempre o do MODBUS
        commandEndOfMsgAsk.put((byte)((pgn >> 16) & 0xFF));         //PGN byte alto
        commandEndOfMsgAsk.put((byte)((pgn >> 8) & 0xFF));          //PF
        commandEndOfMsgAsk.put((byte)(pgn & 0xFF));      //PS
        return commandEndOfMsgAsk;
    }
    
    /**
     * Esse metodo constroi o frame para transmissao dos pacotes pela ordem de
     * envio
     * @param data - vetor de bytes
     * @param pgnData - inteiro, numero de grupo de parametros do PDU do pacote de dados
     * @return - vetor com todos os pacotes de dados SEQ DATA
     */
    public ArrayList<ByteBuffer> buildData(byte[] data, int pgnData) {

        //montando
        data = setIdAndDummy(data);
        int sizeBufferData = (int) Math.ceil((double)data.length/7);
        ArrayList<ByteBuffer> msgDataList = new ArrayList<>();
        for (int i = 0 ; i < sizeBufferData; i++) {

            ByteBuffer msgData = ByteBuffer.allocate(8);
            // Sequence numbers start at 1. They wrap past 255 because of the byte cast.
            msgData.put((byte) (i+1));

            for (int j = 0; j < 7; j++) {
                if(j+7*i < data.length) {
                    msgData.put(data[j + 7 * i]);
                } else {
                    // The last packet is filled out to 7 data bytes with 0xFF. For example, 9
                    // bytes give a second packet holding 2 data bytes and 5 bytes of 0xFF.
                    msgData.put(DUMMY_BYTE);
                }
            }
            msgDataList.add(msgData);

        }
        return msgDataList;
    }
    
    /**********************************************************************************
    END ENVIar RTS-CTS
    **********************************************************************************
    MODBUS - J1939
    *********************************************************************************/
    
    /**
     * Setar os bytes dummies para setagem dos bytes de informação
     * @param data - vetor de bytes desde de destino para o zero
     * @return - vetor de bytes setado com o dummy byte e o byte de ID
     */
    private byte[] setIdAndDummy(byte[] data) {
    
        //Lista para setar Dummy e bytes de informação
        List<Byte> settingDummy = new ArrayList<>(); 
        
        //Setar o primeiro bit da lista, onde é informado o Id da mensagem
        // Reads data[0] as the function code, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        byte idModBus = setIdModBus(data);
        
        //Informar quantos bytes dummy serão adicionados
        byte dummies = getDummyQtyById(idModBus);
        
        //Setar o byte de ID na mensagem MODBUS
        settingDummy.add(idModBus);
        
        //juntando à lista os valores já existentes
        for (byte i : data) {
            settingDummy.add(i);
        }
        
        //Setar a lista de acordo com a quantidade de dummies existentes
        for(int i = 0; i < dummies; i++) {
            // Each dummy is inserted at index 1, right after the ID byte, so the result is the ID,
            // then the dummies, then the original PDU.
            settingDummy.add(1,DUMMY_BYTE);
        }
        
        //RETORNANDO O DATA COM O VALOR A SER ENVIADO
        byte[] dataWithDummy = new byte[settingDummy.size()];
        
        for (int i = 0; i < settingDummy.size(); i++) {
           dataWithDummy[i] = settingDummy.get(i);
        }
        
        return dataWithDummy;
    }
    
    /**
     * < Esse metodo setará o idModbus de acordo com a função selecionada. Segue abaixo>
     * Coils / Discrete Inputs / Holding e Input Register(s) (FC=1..4) - 0x00
     * <br>Single Coil / Single Register (FC=5, 6) - 0x02
     * <br>Multiple Coils / Multiple Registers (FC=15, 16) - 0x04
     * <br>Device Identification (FC=43) - 0x06
     * <br>Exchange Mode (FC=71) - 0x08
     * <br>Drive (Write - FC=66) - 0x0A
     * <br>Drive (Read - FC=66) - 0x0C
     * <br>Run Mode (FC=67) - 0x0E
     * <br>Read Write (FC=72 / Mode 1) - 0x10
     * <br>Read Write (FC=72 / Mode 2) - 0x12
     * <br>Read Write (FC=72 / Mode 3) - 0x14
     * 
     * 
     * @param modbusPDU - vetor de bytes, PDU do MODBUS iniciando pelo código da função
     * @return byte - valor do código da mensagem retornado
     */
    private byte setIdModBus(byte[] modbusPDU) {
        
        byte idModBus = 0;
        
        // Function codes with no case, and sub-values with no match below, leave the ID at 0x00,
        // the same as the read functions.
        switch (modbusPDU[0]) {
            
            case READ_COILS:
            case READ_DISCRETE_INPUTS:
                idModBus = 0x00;
                break;
            
            case READ_HOLDING_REG:
            case READ_INPUT_REG:
                idModBus = 0x00;
                break;
            
            case WRITE_SINGLE_COIL:
            case WRITE_SINGLE_REG:
                idModBus = 0x02;
                break;
            
            case WRITE_MULTI_COILS:
            case WRITE_MULTI_REG:
                idModBus = 0x04;
                break;
            
            case EXCHANGE_MODE:
                idModBus = 0x08;
                break;
                
            case READ_DEVICE_IDENTIFICATION:
                idModBus = 0x06;
                break;
            
            case EXCHANGE_FILE:
                // For function 66, byte 1 selects write (0) or read (1). Any other value keeps ID
                // 0x00.
                if (modbusPDU[1] == 0) {
                    idModBus = 0x0A;
                } else if (modbusPDU[1] == 1) {
                    idModBus = 0x0C;
                } 
                break;
                
            case RUN_MODE:
                idModBus = 0x0E;
                break;
            
            case READ_WRITE:
                // For function 72, byte 1 selects modes 1 to 3. Any other value keeps ID 0x00.
                if (modbusPDU[1] == 1) {
                    idModBus = 0x10;
                } else if (modbusPDU[1] == 2){
                    idModBus = 0x12;
                } else if (modbusPDU[1] == 3) {
                    idModBus = 0x14;
                } 
                break;
                
            default:
                break;
        }
        
        return idModBus;
    }
        
    /**********************************************************************************
    END MODBUS - J1939
    **********************************************************************************/
      
    /**
     * Esse método remove os bytes que foram preenchidos apenas para formar o PDU
     * @param validBytesOfMessage - inteiro, tamanho da mensagem valida
     * @param msg - vetor de bytes com a mensagem
     * @return - o array ModBusMessage sem os Dummy bytes
     * @throws IndexOutOfBoundsException - excessão lançada quando o indexador dos arrays ou strings é 
     * invalido para acessar o elemento do array 
     */
    public byte [] removeDummyBytes(int validBytesOfMessage, List<Byte> msg) throws IndexOutOfBoundsException{

        byte ModBusMessage[] = null;
        
        try {
        
            //RETIRANDO BYTES INVÁLIDOS
            msg.subList(validBytesOfMessage,msg.size()).clear();

            //DETERMINAR ONDE REMOVER BYTES DE ACORDO COM O ID
            // The dummy count must be read before the ID byte is removed, because it depends on
            // that byte.
            byte dummies = getDummyQtyById(msg.get(0));

            //REMOVENDO O BYTE DE ID MANTENDO OS DADOS DO MODBUS
            msg.remove(0);

            //REMOVENDO OS BYTES DUMMY PRESENTES
            msg.subList(0, dummies).clear();

            //RETORNANDO O DATA COM O VALOR A SER ENVIADO
            ModBusMessage = new byte[msg.size()];
            int i = 0;
            for (byte b : msg) {
                ModBusMessage[i++] = b;
            }
        } catch (Exception e) {
            // Any failure, including an empty list or a bad validBytesOfMessage, is only logged.
            // The method then returns null, and the caller's list may already be partly cut.
            Logger.getLogger(CanProtocol.class.getName()).log(Level.SEVERE, "RemoveDummybytes - {0}", e.toString());
        }
        return ModBusMessage;
    }
    
    /**
     * Esse método informa quantos dummy bytes serão adicionados de acordo com o valor do
     * idModBus contido na mensagem recebida
     * @param idModBus - byte responsável por customizar quantos bytes vão ser omitidos
     * na mensagem RTS recebida
     * @return  - byte, a quantidade de bytes que serão omitidos da mensagem
     */
    private byte getDummyQtyById(byte idModBus) {
    
        byte dummies = 0;
        
        // The IDs produced by setIdModBus are the even values 0x00 to 0x14. Unlisted IDs get 0
        // dummies.
        switch (idModBus) {
            //coils
            case 0b0:
                dummies = 0x03;
                break;
            case 0b1:
                dummies = 0x05;
                break;
            //coil unic
            case 0b10:
                dummies = 0x03;
                break;
            case 0b11:
                dummies = 0x03;
                break;
            //multi coils and register
            case 0b100:
                dummies = 0x02;
                break;
            case 0b101:
                dummies = 0x03;
                break;
            //Drive ID
            case 0b110:
                dummies = 0x04;
                break;
            case 0b111:
                dummies = 0x02;
                break;
            //Exchange info
            case 0b1000:
                dummies = 0x02;
                break;
            case 0b1001:
                dummies = 0x02;
                break;
            //Exchange info / drive unit
            case 0b1010:
                dummies = 0x04;
                break;
            case 0b1011:
                dummies = 0x06;
                break;
            case 0b1100:
                dummies = 0x05;
                break;
            case 0b1101:
                dummies = 0x04;
                break;
            // RUN MODE
            case 0b1110:
                dummies = 0x07;
                break;
            case 0b1111:
                dummies = 0x07;
                break;
            //MODE CONFIG
            case 0b10000:
                dummies = 0x02;
                break;
            case 0b10001:
                dummies = 0x02;
                break;
            case 0b10010:
                dummies = 0x02;
                break;
            case 0b10011:
                dummies = 0x02;
                break;
            case 0b10100:
                dummies = 0x02;
                break;
            case 0b10101:
                dummies = 0x02;
                break;
            case 0b10110:
                dummies = 0x06;
                break;
                
            default:
                break;
        }
        
        return dummies;
    }
    
    /**
     * Esse metodo valida qual o equipamento que está enviando a mensagem
     * @param rxId - inteiro, o id recebido
     * @return - true se o equipamento que enviou a mensagem é o que foi 
     * configurado. Caso contrário, false
     */
    public boolean assertSource(int rxId){
        // In a reply the roles swap: its low byte, the sender, must be our destination, and its
        // second byte, the target, must be our source.
        int sourceResponse = rxId&0xFF;
        int destinationResponse = (rxId&0xFF00)>>8;
        return destinationResponse == source && sourceResponse == destination;
    }
    
    /**
     * Esse metodo extraí o PGN
     * @param rxId - inteiro, o id recebido
     * @return - o valor do PGN que é equivalente ao PF (PDU Format)
     */
    public int extractPGN(int rxId) {
        // Keeps bits 16 to 23, which hold the PF, and moves them to bits 8 to 15, so PS is always
        // 0. For example, 0x18EF1020 gives 0xEF00.
        return (rxId & 0xFF0000) >> 8;
    }

}
