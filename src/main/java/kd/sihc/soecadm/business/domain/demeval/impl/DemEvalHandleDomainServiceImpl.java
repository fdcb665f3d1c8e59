/*
 * Backs anonymous democratic evaluation. It reads the enabled anonymous account configuration and
 * generates numbered anonymous accounts with random passwords. Before evaluated persons or
 * evaluators are deleted, it checks whether a submitted answer already refers to them. Account
 * numbering scans the anonymous entries of existing evaluation records and continues after the
 * highest number in use, while passwords draw on one shared SecureRandom. Results come back as a
 * ResponseDTO of success flag, message and data, although non-numeric parameters make parsing
 * throw instead.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

public class DemEvalHandleDomainServiceImpl implements IDemEvalHandleDomainService {
    private static final HRBaseServiceHelper CONFIG_HELPER = new HRBaseServiceHelper(DemEvalConstants.ANONCONFIG);
    private static final HRBaseServiceHelper ANSWER_HELPER = new HRBaseServiceHelper(DemEvalConstants.EVALANSWER);
    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper(DemEvalConstants.DEMEVAL);
    /**
     * The letter pool leaves out i, l and o in both lower and upper case.
     */
    private static final String LETTERS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%&*";
    /**
     * One SecureRandom serves both the character picks and the shuffle.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The enabled anonymous account configuration. */
    @Override
    public ResponseDTO<DynamicObject> getAnonConfig() {
        DynamicObject config = CONFIG_HELPER.loadDynamicObject(new QFilter("enable", "=", "1"));
        if (config == null) {
            return new ResponseDTO<>(false, ResManager.loadKDString("未找到匿名账号配置。",
                "DemEvalHandleDomainServiceImpl_0", "sihc-soecadm-business"), null);
        }
        return new ResponseDTO<>(true, null, config);
    }

    /**
     * Accounts are the letter prefix and a number of accountnumdigit digits, numbered on from the highest account
     * with that prefix already given out; passwords mix the configured counts of letters, symbols and digits.
     */
    @Override
    public ResponseDTO<List<Map<String, Object>>> generateAnonAccount(Map<String, Object> params) {
        // Missing or empty parameters count as 0, which then fails the range check below.
        int size = toInt(params.get("accountsize"));
        String prefix = params.get("accountletter") == null ? "" : String.valueOf(params.get("accountletter"));
        int numDigit = toInt(params.get("accountnumdigit"));
        // Numbering continues after the highest number in use; with prefix A and A0012 the
        // largest, next is 13.
        long next = maxAccountNumber(prefix) + 1;
        // The last number must fit in numDigit digits: next 13, size 5 and numDigit 4 end at 17,
        // which passes, while starting from 9999 with size 5 reaches 10003, five digits, and is
        // refused.
        if (size <= 0 || numDigit <= 0 || String.valueOf(next + size - 1).length() > numDigit) {
            return new ResponseDTO<>(false, ResManager.loadKDString("账号数量超出账号位数可生成的范围。",
                "DemEvalHandleDomainServiceImpl_1", "sihc-soecadm-business"), null);
        }
        List<Map<String, Object>> accounts = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> account = new HashMap<>(4);
            // Zero-padded to numDigit digits, so 13 with 4 digits and prefix A gives A0013.
            account.put("account", prefix + String.format("%0" + numDigit + "d", next + i));
            // Each account gets its own password, built from the counts in pwdletter,
            // pwdspecialsymbol and pwdnumdigit.
            account.put("accountPwd", password(toInt(params.get("pwdletter")), toInt(params.get("pwdspecialsymbol")),
                toInt(params.get("pwdnumdigit"))));
            accounts.add(account);
        }
        return new ResponseDTO<>(true, null, accounts);
    }

    /**
     * Highest numeric suffix among anonymous accounts carrying the prefix, across all evaluation
     * records; 0 when none exist, so numbering starts at 1.
     */
    private long maxAccountNumber(String prefix) {
        long max = 0L;
        for (DynamicObject demEval : DEMEVAL_HELPER.loadDynamicObjectArray(
            new QFilter("anonentry.accountanon", "like", prefix + "%"))) {
            for (DynamicObject row : demEval.getDynamicObjectCollection("anonentry")) {
                String account = row.getString("accountanon");
                // A suffix containing non-digits, such as A12B, is skipped rather than counted.
                if (account != null && account.startsWith(prefix) && account.substring(prefix.length()).matches("\\d+")) {
                    max = Math.max(max, Long.parseLong(account.substring(prefix.length())));
                }
            }
        }
        return max;
    }

    /**
     * Length is letters + symbols + digits; characters may repeat, and all-zero counts give an
     * empty string.
     */
    private static String password(int letters, int symbols, int digits) {
        List<Character> chars = new ArrayList<>();
        pick(chars, LETTERS, letters);
        pick(chars, SYMBOLS, symbols);
        pick(chars, DIGITS, digits);
        // Shuffling mixes the groups, which would otherwise always appear as letters, then
        // symbols, then digits.
        java.util.Collections.shuffle(chars, RANDOM);
        StringBuilder sb = new StringBuilder();
        chars.forEach(sb::append);
        return sb.toString();
    }

    private static void pick(List<Character> chars, String from, int count) {
        for (int i = 0; i < count; i++) {
            chars.add(from.charAt(RANDOM.nextInt(from.length())));
        }
    }

    private static int toInt(Object value) {
        // Non-numeric text makes parseInt throw NumberFormatException.
        return value == null || "".equals(value) ? 0 : Integer.parseInt(String.valueOf(value));
    }

    /** An evaluated person cannot be removed once an evaluator has submitted an evaluation of them. */
    @Override
    public ResponseDTO<Long> delDemevalPerPerVerify(List<Map<String, Object>> params) {
        List<String> errors = new ArrayList<>();
        for (Map<String, Object> param : params) {
            // Only submitted answers (submitstatus 1) block the deletion; unsubmitted ones do not.
            QFilter filter = new QFilter("evaltask", "=", param.get("evalTaskId"))
                .and("objectid", "=", param.get("businessId"))
                .and("objecttype", "=", param.get("businessType"))
                .and("submitstatus", "=", "1");
            if (ANSWER_HELPER.isExists(filter)) {
                errors.add(String.format(ResManager.loadKDString("%s已有评价信息，无法删除。",
                    "DemEvalHandleDomainServiceImpl_2", "sihc-soecadm-business"), param.get("businessName")));
            }
        }
        // On success the data is the number of checked entries; on failure each blocked person
        // gets a line of its own.
        return errors.isEmpty() ? new ResponseDTO<>(true, null, (long) params.size())
            : new ResponseDTO<>(false, String.join("\r\n", errors), null);
    }

    /** An evaluator cannot be removed once they have submitted an evaluation; the message names them. */
    @Override
    public ResponseDTO<Long> delEvalPerVerify(List<Map<String, Object>> params) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> param : params) {
            QFilter filter = new QFilter("evaltask", "=", param.get("evalTaskId"))
                .and("evaluatorid", "=", String.valueOf(param.get("businessId")))
                .and("evaluatortype", "=", param.get("businessType"))
                .and("submitstatus", "=", "1");
            if (ANSWER_HELPER.isExists(filter)) {
                names.add(String.valueOf(param.get("businessName")));
            }
        }
        // Blocked evaluators are named together in one message, separated by 、.
        return names.isEmpty() ? new ResponseDTO<>(true, null, (long) params.size())
            : new ResponseDTO<>(false, String.join("、", names), null);
    }
}
