/*
 * Declares the pinpad link: open a device, send a block, receive a block within a timeout, and
 * close.
 */
package br.com.talrezo.ppconecta.serial;

interface ISerial {

    int open(String device);

    int txBlk(byte[] data, int tamanhoDados);

    int rxBlk(long timeoutMs, int buffSize, byte[] data);

    int close();
}
