/*
 * Lower-cases each capital and puts an underscore before it; every other character is copied as it
 * is.
 */
package cn.bravelix.horm.model.strategy;

/**
 * camelCase to snake_case: userName gives user_name, UserInfo gives user_info.
 */
public class UnderlinedStrategy implements Strategy {

    @Override
    public String convert(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // Only a capital at position 0 gets no underscore, so each letter of a run of
                // capitals gets its own: URLPath gives u_r_l_path.
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
