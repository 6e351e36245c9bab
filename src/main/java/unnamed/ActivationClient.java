/*
 * Sends the collected form parameters to an activation endpoint by HTTP POST on a background
 * thread, then turns the reply into a message for the user. Callers build the body with
 * clearParams and addParam, call start2, and read getResult after run finishes. run reads the
 * status value from the reply, sets the shared static activated flag and the free flag from it,
 * and then calls GameScreen.showActivation on the request thread.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import st.STA;

/**
 * 激活请求类：以 POST 方式提交参数，并根据返回的状态码设置激活结果与提示信息。
 */
public final class ActivationClient implements Runnable {
    /**
     * Static, so one activation outcome is seen by every instance; it is written only at the end
     * of run.
     */
    public static boolean activated = false;
    /**
     * Raw text before status parsing replaces result: the response body, or "1"/"2" for failure.
     * It is quoted in the fallback message.
     */
    private String lastResponse;
    private int responseCode;
    /**
     * Holds the raw response while the request runs, then is overwritten with the message text for
     * the decoded status.
     */
    private String result;

    /**
     * Starts null, so clearParams must run before the first addParam.
     */
    private String params;

    /**
     * Set true after status 1301 and false after 1300; every other status leaves it unchanged.
     */
    public boolean free;

    /**
     * 构造函数
     */
    public ActivationClient() {

    }

    /**
     * 在新线程中发起请求
     */
    public final void start2() {
        // run is synchronized on this instance, so a second start2 waits for the first request to
        // finish rather than overlapping it.
        new Thread(this).start();
    }

    /**
     * 把String转成int
     */
    private static int parseCode(String text) {
        Integer value;
        // Non-numeric text throws NumberFormatException; in run this lands in the status handler's
        // catch and is reported as a failure.
        value = new Integer(text);
        return value.intValue();
    }

    /**
     * 获取请求后返回的参数
     */
    public final String getResult() {
        return result;
    }

    /**
     * 添加请求参数
     */
    public final void addParam(String key, String value) {
        // Pairs are joined with & and no URL encoding, so keys and values must already be
        // form-safe; adding a=1 then b=2 gives a=1&b=2.
        if (!params.equals(""))
            params += "&";
        params += key + "=" + value;
    }

    /**
     * 清空请求参数
     */
    public final void clearParams() {
        params = "";
    }

    /**
     * 执行请求并解析返回的状态码
     */
    public synchronized void run() {
        result = "";
        HttpConnection httpConnection = null;
        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        try {
            // 网络请求的链接地址：应用属性 Activation-URL，未设置时用默认地址
            String url = STA.instance.getAppProperty("Activation-URL");
            if (url == null) {
                url = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
            }

            httpConnection = (HttpConnection) Connector.open(url);
            // 设置请求方式Post
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("X-Online-Host",
                    "gmp.order.example");
            // 让请求接受一切的数据
            httpConnection.setRequestProperty("Accept", "*/*");

            // 设置Post方式的头信息，按照普通表单发送方式以http post发送数据
            httpConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // getBytes uses the platform default encoding, and Content-Length below comes from
            // this byte count, not the character count.
            byte[] requestData = this.params.toString().getBytes();
            // 设置包长度的参数
            httpConnection.setRequestProperty("Content-Length",
                    Integer.toString(requestData.length));
            dataOutputStream = httpConnection.openDataOutputStream();
            dataOutputStream.write(requestData);
            dataOutputStream.close();
            // 得到返回的结果
            this.responseCode = httpConnection.getResponseCode();
            // A body is read only when the reported length is positive; an unknown length (-1)
            // leaves result empty.
            if (this.responseCode == HttpConnection.HTTP_OK) {
                inputStream = httpConnection.openInputStream();
                byte[] responseData;
                int length = (int) httpConnection.getLength();
                if (length > 0) {
                    responseData = new byte[length];
                    inputStream.read(responseData);
                    this.result = new String(responseData);
                }
            } else {

                this.result = "1";// 请求失败
            }
        } catch (Exception e) {
            System.out.println("error" + e.getMessage());
            // Forced to -1 whichever step failed, even if a status had already been read.
            this.responseCode = -1;
            this.result = "2"; // 网络异常
        } finally {
            // All three closes share one try, so an exception from one skips the closes after it.
            try {
                if (httpConnection != null)
                    httpConnection.close();
                if (dataOutputStream != null)
                    dataOutputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
            }
        }
        // Saved so the catch below can quote the raw reply, since result is about to become
        // message text.
        lastResponse = this.result;
        String status="";
        // For the failure markers "1" or "2", or an empty body, indexOf gives -1 and substring(4)
        // below throws; e.g. "1" ends in the catch as the failure message with code 1.
        try{
            // hRet 字段不参与判断
            result.substring(result.indexOf("hRet=")+5);
            String code="";
            // The status is the text after "status=" up to the first carriage return, trimmed;
            // "...status=1300\r\n" gives "1300". With no \r after it, substring(0,-1) throws and
            // the catch reports failure.
            status = result.substring(result.indexOf("status=")+7);
            status = (status.substring(0,status.indexOf("\r"))).trim();
            if(status.trim().equals("1300")){
                free = false;
                code = "1300";
                activated = true;
                result="您已购买成功，本次激活扣费12元,请继续游戏。（状态码："+code+"）";
            }else if(status.trim().equals("1301")){
                free = true;
                code = "1301";
                activated = true;
                result="激活成功，本次激活不扣费，请继续游戏。（状态码："+code+"）";
            }else if(status.trim().equals("1312")){
                activated =false;
                code = "1312";
                result = "用户请求消费业务所属的套餐不存在订购关系（状态码："+code+"）";
            }else if(status.trim().equals("1316")){
                activated =false;
                code = "1316";
                result = "用户不存在该套餐订购关系（状态码："+code+"）";
            }else if(status.trim().equals("115")){
                activated =false;
                code = "115";
                result = "您还没有订购本业务，请先订购（状态码："+code+"）";
            }else if(status.trim().equals("118")){
                activated =false;
                code = "118";
                result = "您已经订购本业务（状态码："+code+"）";
            }else if(status.trim().equals("139")){
                activated =false;
                code = "139";
                result = "您的手机号码无法使用本业务（状态码："+code+"）";
            }else if(status.trim().equals("140")){
                activated =false;
                code = "140";
                result = "您没有点播本业务（状态码："+code+"）";
            }else if(status.trim().equals("141")){
                activated =false;
                code = "141";
                result = "您的手机号码无法使用本业务（状态码："+code+"）";
            }else if(status.trim().equals("1832")){
                activated =false;
                code = "1832";
                result = "此业务未上线，敬请期待（状态码："+code+"）";
            }else if(status.trim().equals("1836")){
                activated =false;
                code = "1836";
                result = "此业务代测试（状态码："+code+"）";
            }else if(status.trim().equals("1874")){
                activated =false;
                code = "1874";
                result = "您的手机号码无法使用本业务（状态码："+code+"）";
            }else if(status.trim().equals("1875")){
                activated =false;
                code = "1875";
                result = "无法获取您的手机号，请稍候再试（状态码："+code+"）";
            }else if(status.trim().equals("1877")){
                activated =false;
                code = "1877";
                result = "请使用手机访问（状态码："+code+"）";
            }else if(parseCode(status)>=9000){
                activated =false;
                code = String.valueOf(parseCode(status));
                result = "系统繁忙,现在无法使用,请您稍后再试（状态码："+code+"）";
            }else{
                activated =false;
                code = status;
                result = "激活失败（状态码："+code+"），请返回重试";
            }
        }catch(Exception e){
            activated = false;
            result = "激活失败（状态码："+lastResponse+"），请返回重试";
        }
        // Called after result and activated are final for this request.
        GameScreen.showActivation();
    }

}
